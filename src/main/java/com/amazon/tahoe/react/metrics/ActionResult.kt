/*
 * Outcome of an action, holding the lowercase string written into event attributes.
 */
package com.amazon.tahoe.react.metrics

enum class ActionResult(val actionResult: String) {
	SUCCESS("success"),
	FAILURE("failure")
}
