// Stand-in for the sign-in library's MAPInformationProvider, the class an app extends to tell the
// library about itself. It holds nothing here.
package com.amazon.identity.auth.device.api;

public class MAPInformationProvider {
}
