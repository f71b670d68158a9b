/*
 * Maps each blueprint constant to the exact string id it carries in JSON, exposed through
 * NamedEnum.getValue, and turns such a string back into its constant with forValue. The lookup is
 * a linear, case-sensitive scan over values() in declaration order, and it returns null instead of
 * throwing when no constant carries the given string, so every caller has to handle a null result.
 * Constant names do not always mirror their strings: XRAY_TEAMS_STAT carries "XrayTeamStat", so
 * code that matches ids should use getValue rather than name().
 */
package com.amazon.avod.xray;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An enum with valid Blueprint id's.
 */
public enum BlueprintIds implements NamedEnum {
    /**
     * PhotoGalleryCollection
     */
    PHOTO_GALLERY_COLLECTION("PhotoGalleryCollection"),
    /**
     * XrayThreeColumnItem
     */
    XRAY_THREE_COLUMN_ITEM("XrayThreeColumnItem"),
    /**
     * XrayDetailTitleUnlinkableCollection
     */
    XRAY_DETAIL_TITLE_UNLINKABLE_COLLECTION("XrayDetailTitleUnlinkableCollection"),
    /**
     * XrayQuickviewViewAllButton
     */
    XRAY_QUICKVIEW_VIEW_ALL_BUTTON("XrayQuickviewViewAllButton"),
    /**
     * Xray Detail Info Container
     */
    XRAY_DETAIL_INFO_CONTAINER("XrayDetailInfoContainer"),
    /**
     * XrayPlayerStatItem
     */
    XRAY_PLAYER_STAT_ITEM("XrayPlayerStatItem"),
    /**
     * Xray NFL Shop Button
     */
    XRAY_NFL_SHOP_BUTTON("XrayNFLShopButton"),
    /**
     * XrayTwoColumnTableItem
     */
    XRAY_TWO_COLUMN_TABLE_ITEM("XrayTwoColumnTableItem"),
    /**
     * One column item
     */
    XRAY_ONE_COLUMN_ITEM("XrayOneColumnItem"),
    /**
     * XrayProductItem
     */
    XRAY_PRODUCT_ITEM("XrayProductItem"),
    /**
     * XrayTeamStatCenteredSecondaryHighlighted
     */
    XRAY_TEAM_STAT_CENTERED_SECONDARY_HIGHLIGHTED("XrayTeamStatCenteredSecondaryHighlighted"),
    /**
     * XrayScoreboard
     */
    XRAY_SCOREBOARD("XrayScoreboard"),
    /**
     * XrayTwoColumnSubheader
     */
    XRAY_TWO_COLUMN_SUBHEADER("XrayTwoColumnSubheader"),
    /**
     * XrayTriviaItem
     */
    XRAY_TRIVIA_ITEM("XrayTriviaItem"),
    /**
     * ExpandableText
     */
    EXPANDABLE_TEXT("ExpandableText"),
    /**
     * TextButton
     */
    TEXT_BUTTON("TextButton"),
    /**
     * XraySquareDetailImageItem
     */
    XRAY_SQUARE_DETAIL_IMAGE_ITEM("XraySquareDetailImageItem"),
    /**
     * One column table item
     */
    XRAY_ONE_COLUMN_TABLE_ITEM("XrayOneColumnTableItem"),
    /**
     * XrayFactQuickviewItem
     */
    XRAY_FACT_QUICKVIEW_ITEM("XrayFactQuickviewItem"),
    /**
     * XrayTabLinkItem
     */
    XRAY_TAB_LINK_ITEM("XrayTabLinkItem"),
    /**
     * XrayDetailTitleLinkableCollection
     */
    XRAY_DETAIL_TITLE_LINKABLE_COLLECTION("XrayDetailTitleLinkableCollection"),
    /**
     * XrayVideoGalleryItem
     */
    XRAY_VIDEO_GALLERY_ITEM("XrayVideoGalleryItem"),
    /**
     * XrayLiveQuickviewViewAllButton
     */
    XRAY_LIVE_QUICKVIEW_VIEW_ALL_BUTTON("XrayLiveQuickviewViewAllButton"),
    /**
     * XrayScoreboardGameInfo
     */
    XRAY_SCOREBOARD_GAME_INFO("XrayScoreboardGameInfo"),
    /**
     * XrayDetailTitleLinkedItem
     */
    XRAY_DETAIL_TITLE_LINKED_ITEM("XrayDetailTitleLinkedItem"),
    /**
     * XrayHeadToHeadNavbarLinkItem
     */
    XRAY_HEAD_TO_HEAD_NAVBAR_LINK_ITEM("XrayHeadToHeadNavbarLinkItem"),
    /**
     * Cards are rendered in a horizontal carousel
     */
    CAROUSEL("Carousel"),
    /**
     * HorizontalLayout
     */
    HORIZONTAL_LAYOUT("HorizontalLayout"),
    /**
     * XrayDetailTitleContainer
     */
    XRAY_DETAIL_TITLE_CONTAINER("XrayDetailTitleContainer"),
    /**
     * XrayNavbarLinkItem
     */
    XRAY_NAVBAR_LINK_ITEM("XrayNavbarLinkItem"),
    /**
     * XrayGameLeadersItem
     */
    XRAY_GAME_LEADERS_ITEM("XrayGameLeadersItem"),
    /**
     * XrayTeamStatCenteredTertiaryHighlighted
     */
    XRAY_TEAM_STAT_CENTERED_TERTIARY_HIGHLIGHTED("XrayTeamStatCenteredTertiaryHighlighted"),
    /**
     * XrayDetailImageItem
     */
    XRAY_DETAIL_IMAGE_ITEM("XrayDetailImageItem"),
    /**
     * XrayDetailTitleUnlinkedItem
     */
    XRAY_DETAIL_TITLE_UNLINKED_ITEM("XrayDetailTitleUnlinkedItem"),
    /**
     * XrayHorizontalBarGraph
     */
    XRAY_HORIZONTAL_BAR_GRAPH("XrayHorizontalBarGraph"),
    /**
     * XrayCoverTvShow
     */
    XRAY_COVER_TV_SHOW("XrayCoverTvShow"),
    /**
     * XrayTeamStatTertiaryHighlighted
     */
    XRAY_TEAM_STAT_TERTIARY_HIGHLIGHTED("XrayTeamStatTertiaryHighlighted"),
    /**
     * XraySceneItem
     */
    XRAY_SCENE_ITEM("XraySceneItem"),
    /**
     * XrayTeamStatCenteredSubheaderItem
     */
    XRAY_TEAM_STAT_CENTERED_SUBHEADER_ITEM("XrayTeamStatCenteredSubheaderItem"),
    /**
     * Carousel Container
     */
    CAROUSEL_CONTAINER("CarouselContainer"),
    /**
     * XrayMusicItem
     */
    XRAY_MUSIC_ITEM("XrayMusicItem"),
    /**
     * XrayTeamIcon
     */
    XRAY_TEAM_ICON("XrayTeamIcon"),
    /**
     * Collapsible vertical list
     */
    COLLAPSIBLE_VERTICAL_LIST("CollapsibleVerticalList"),
    /**
     * Detail Tab
     */
    DETAIL_TAB("DetailTab"),
    /**
     * XrayNavbarLinkItemSelected
     */
    XRAY_NAVBAR_LINK_ITEM_SELECTED("XrayNavbarLinkItemSelected"),
    /**
     * XrayLiteQuickviewViewAllButton
     */
    XRAY_LITE_QUICKVIEW_VIEW_ALL_BUTTON("XrayLiteQuickviewViewAllButton"),
    /**
     * XrayBoldTextButton
     */
    XRAY_BOLD_TEXT_BUTTON("XrayBoldTextButton"),
    /**
     * XrayHintableButton
     */
    XRAY_HINTABLE_BUTTON("XrayHintableButton"),
    /**
     * XrayStatItemSubHeader
     */
    XRAY_STAT_ITEM_SUB_HEADER("XrayStatItemSubHeader"),
    /**
     * XrayTwoColumnExpandableImageTableItem
     */
    XRAY_TWO_COLUMN_EXPANDABLE_IMAGE_TABLE_ITEM("XrayTwoColumnExpandableImageTableItem"),
    /**
     * XrayTwoColumnItem
     */
    XRAY_TWO_COLUMN_ITEM("XrayTwoColumnItem"),
    /**
     * Tab Navbar Link
     */
    XRAY_TAB_NAVBAR_LINK_ITEM("XrayTabNavbarLinkItem"),
    /**
     * Paragraph Text
     */
    PARAGRAPH_TEXT("ParagraphText"),
    /**
     * XrayTeamStatSecondaryHighlighted
     */
    XRAY_TEAM_STAT_SECONDARY_HIGHLIGHTED("XrayTeamStatSecondaryHighlighted"),
    /**
     * XrayDetailTitleSubheader
     */
    XRAY_DETAIL_TITLE_SUBHEADER("XrayDetailTitleSubheader"),
    /**
     * Dismissable Container
     */
    XRAY_DISMISSABLE_CONTAINER("XrayDismissableContainer"),
    /**
     * XrayPersonQuickviewItem
     */
    XRAY_PERSON_QUICKVIEW_ITEM("XrayPersonQuickviewItem"),
    /**
     * VerticalLayout
     */
    VERTICAL_LAYOUT("VerticalLayout"),
    /**
     * XrayFormattedPlayHistoryItem
     */
    XRAY_FORMATTED_PLAY_HISTORY_ITEM("XrayFormattedPlayHistoryItem"),
    /**
     * XrayTeamStatCentered
     */
    XRAY_TEAM_STAT_CENTERED("XrayTeamStatCentered"),
    /**
     * XrayLiveStatList
     */
    XRAY_LIVE_STAT_LIST("XrayLiveStatList"),
    /**
     * XrayPlayerItem
     */
    XRAY_PLAYER_ITEM("XrayPlayerItem"),
    /**
     * XrayPersonItem
     */
    XRAY_PERSON_ITEM("XrayPersonItem"),
    /**
     * XrayTeamStat
     */
    XRAY_TEAMS_STAT("XrayTeamStat"),
    /**
     * XrayHeadToHeadNavbar
     */
    XRAY_HEAD_TO_HEAD_NAVBAR("XrayHeadToHeadNavbar"),
    /**
     * XrayImageGalleryItem
     */
    XRAY_IMAGE_GALLERY_ITEM("XrayImageGalleryItem"),
    /**
     * XrayThreeColumnSubHeader
     */
    XRAY_THREE_COLUMN_SUB_HEADER("XrayThreeColumnSubHeader"),
    /**
     * XrayImageTextButton
     */
    XRAY_IMAGE_TEXT_BUTTON("XrayImageTextButton"),
    /**
     * VerticallyScrolling
     */
    VERTICALLY_SCROLLING("VerticallyScrolling"),
    /**
     * XrayEmphasizedText
     */
    XRAY_EMPHASIZED_TEXT("XrayEmphasizedText"),
    /**
     * Cards are rendered in a grid
     */
    GRID("Grid"),
    /**
     * XrayEmptyCollectionPlaceholderItem
     */
    XRAY_EMPTY_COLLECTION_PLACEHOLDER_ITEM("XrayEmptyCollectionPlaceholderItem"),
    /**
     * The container of the quickview UI
     */
    XRAY_QUICKVIEW_CONTAINER("XrayQuickviewContainer"),
    /**
     * XrayThreeColumnTableItem
     */
    XRAY_THREE_COLUMN_TABLE_ITEM("XrayThreeColumnTableItem"),
    /**
     * Cards are rendered in a vertical list
     */
    VERTICAL_LIST("VerticalList"),
    /**
     * LabelledCollection
     */
    LABELLED_COLLECTION("LabelledCollection"),
    /**
     * XrayMusicQuickviewItem
     */
    XRAY_MUSIC_QUICKVIEW_ITEM("XrayMusicQuickviewItem"),
    /**
     * XrayPlayHistoryItem
     */
    XRAY_PLAY_HISTORY_ITEM("XrayPlayHistoryItem"),
    /**
     * XrayQuickviewCarousel
     */
    XRAY_QUICKVIEW_CAROUSEL("XrayQuickviewCarousel"),
    /**
     * XrayTileNavigation
     */
    XRAY_TILE_NAVIGATION("XrayTileNavigation"),
    /**
     * CarouselMiniDetails
     */
    CAROUSEL_MINI_DETAILS("CarouselMiniDetails"),
    /**
     * Xray Teams Header Item
     */
    XRAY_TEAMS_HEADER_ITEM("XrayTeamsHeaderItem"),
    /**
     * XrayCoverMovie
     */
    XRAY_COVER_MOVIE("XrayCoverMovie"),
    /**
     * Xray Detail Title
     */
    XRAY_DETAIL_TITLE("XrayDetailTitle"),
    /**
     * XrayProductQuickviewItem
     */
    XRAY_PRODUCT_QUICKVIEW_ITEM("XrayProductQuickviewItem");

    /**
     * The id string, set once per constant; getValue returns it and forValue compares against it,
     * whereas name() would return the Java constant name instead.
     */
    private final String strValue;

    /**
     * Enum constructors are implicitly private; each constant passes its string literal here when
     * the enum class is initialized, so the mapping is fixed for the life of the program.
     */
    private BlueprintIds(@Nonnull final String strValue) {
        this.strValue = strValue;
    }

    /**
     * Returns the string id, not the constant name: CAROUSEL.getValue() gives "Carousel" while
     * CAROUSEL.name() gives "CAROUSEL".
     */
    @Nonnull
    @Override
    public String getValue() {
        return strValue;
    }
    
    /**
     * Reverse of getValue for any constant: forValue("Grid") returns GRID, but forValue("grid")
     * returns null because the comparison is case-sensitive and does no trimming, so input must
     * match a constant's string exactly.
     */
    @Nullable
    public static BlueprintIds forValue(@Nonnull final String value) {
        // Guava's checkNotNull throws NullPointerException for a null argument before the scan
        // begins, so null input fails at once instead of returning null the way an unknown string
        // does.
        Preconditions.checkNotNull(value);
        // values() hands back a fresh copy of the constants array on each call, in declaration
        // order, so every lookup allocates and walks the whole list in the worst case; the cost
        // grows with each constant added.
        for (final BlueprintIds blueprintId : values()) {
            // The first constant in declaration order whose string equals the input is returned,
            // ending the scan early.
            if (blueprintId.strValue.equals(value)) {
                return blueprintId;
            }
        }
        // Any non-null string with no matching constant lands here, including one that differs
        // only in letter case or surrounding whitespace.
        return null;
    }
}
