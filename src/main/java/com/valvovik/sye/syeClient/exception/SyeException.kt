/*
 * Unchecked exception for client errors, passing the four standard RuntimeException constructor
 * forms straight through.
 */
package com.valvovik.sye.syeClient.exception

class SyeException : RuntimeException {
    constructor() : super() {}
    constructor(detailMessage: String?) : super(detailMessage) {}
    constructor(detailMessage: String?, throwable: Throwable?) : super(detailMessage, throwable) {}
    constructor(throwable: Throwable?) : super(throwable) {}
}
