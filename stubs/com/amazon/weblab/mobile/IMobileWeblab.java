// Stand-in for the weblab client's IMobileWeblab (com.amazon.weblab.mobile): one experiment's
// treatment for this session.
package com.amazon.weblab.mobile;

public interface IMobileWeblab {
    String getTreatmentAssignment();

    void recordTrigger();
}
