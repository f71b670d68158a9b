package com.amazon.avod.clickstream.page;

import com.amazon.avod.clickstream.RefData;

import javax.annotation.Nonnull;

/**
 * Provides information about the current page component.
 * <p>
 * This can be attached to an activity or a fragment to provide additional page info
 * details, such as a sub page type or a page type id but does not provide information
 * about the parent activity. It also provides methods for transitioning to/from a page
 * component to the main page.
 */
public interface ComponentPageInfoHolder extends PageInfoSource {

    /**
     * Transition the page type to a white listed sub-component.
     * @param anchor Used to walk up the view hierarchy to determine page transition details.
     * @param newPageInfo Provides details of the new page we are transitioning to.
     */
    void transitionToPage(@Nonnull RefData anchor, @Nonnull PageInfo newPageInfo);

    /**
     * Reset the page context back to its original state.
     * @param precursor Used to walk up the view hierarchy to determine precursor page details.
     */
    void resetToMainPage(@Nonnull RefData precursor);

}
