package com.amazon.avod.history.useractivityitem.wiremodel;

import java.util.List;

/**
 * Wire model of the for_you transform's resource: the title's details, its external card texts and
 * its playback actions. Only the fields the app reads are mapped.
 */
public class UserActivityItemWireModel {
    public String titleId;
    public String title;
    public String contentType;
    public String titleImageUrl;
    public String detailPageHeroImageUrl;
    public Long releaseDate;
    public String regulatoryRating;
    public boolean adult;
    public Integer episodeNumber;
    public String seasonTitle;
    public String seasonTitleId;
    public String seasonTitleImageUrl;
    public Integer seasonNumber;
    public String videoMaterialType;
    public Boolean xray;
    /** The ways the title can be played; none means it can not be played. */
    public List<Object> playbackActions;
    public ExternalCardWireModel externalCard;

    /**
     * The texts of the title's card outside the app.
     */
    public static class ExternalCardWireModel {
        public String primaryText;
        public String secondaryText;
        public String continueWatchingText;
        public String cardStartWatchingText;
        public String cardGoToDetailText;
    }
}
