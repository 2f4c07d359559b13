/* Stand-in of the server's lock kinds for data store reads. */
package com.webmethods.sc.distributedlocking;

public enum LockType {
	SHARED, EXCLUSIVE
}
