/*
 * Declares the app's MAPInformationProvider subclass, which adds no members of its own.
 */
package com.amazon.tahoe.react.auth

import com.amazon.identity.auth.device.api.MAPInformationProvider

class FreeTimeReactMAPInformationProvider : MAPInformationProvider()
