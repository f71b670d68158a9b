/*
 * Builds one ParserMapFunction per polymorphic base type of the discovery and X-Ray models, each
 * pairing discriminator values found in a document with the Parser class of the matching subtype.
 * Every constant is created once, when the class is initialised, by a newBuilder, addMatch, build
 * chain, and is then shared through a public static final field. Entries take two forms: a type
 * value plus an extra version pair, or a version value alone. Several parser classes appear under
 * more than one base type, so the lists overlap and are built independently of each other.
 */
package com.amazon.atv.discovery;

import com.amazon.avod.util.json.ParserMapFunction;
import com.amazon.avod.xray.TimeIndexedCollection;
import com.amazon.avod.xray.XRayGraphedItem;
import com.amazon.avod.xray.XrayTab;
import com.amazon.avod.xray.XrayTrickplayItem;

/**
 * Parser map functions that select the concrete parser for each polymorphic model type
 * by matching field values such as "type" and "version".
 */
public class ParserConstants {
    /**
     * Eleven item subtypes, all at version 1, two of them taken from the xray package. Each type
     * string appears once here, so the type value alone already tells the entries apart, and the
     * version pair limits every match to version 1.
     */
    public static final ParserMapFunction<Item> ITEM_TYPE_PARSER_MAP_FUNCTION =
            ParserMapFunction.Builder.<Item>newBuilder()
                    .addMatch(TitleCard.Parser.class, "type", "titleCard", new String[]{"version", "1"})
                    .addMatch(Person.Parser.class, "type", "person", new String[]{"version", "1"})
                    .addMatch(TextLink.Parser.class, "type", "textLink", new String[]{"version", "1"})
                    .addMatch(ImageLink.Parser.class, "type", "imageLink", new String[]{"version", "1"})
                    .addMatch(ImageTextLink.Parser.class, "type", "imageTextLink", new String[]{"version", "1"})
                    .addMatch(PlaceHolder.Parser.class, "type", "placeHolder", new String[]{"version", "1"})
                    .addMatch(LiveChannelCard.Parser.class, "type", "liveChannelCard", new String[]{"version", "1"})
                    .addMatch(BlueprintedItem.Parser.class, "type", "blueprintedItem", new String[]{"version", "1"})
                    .addMatch(XRayGraphedItem.Parser.class, "type", "xrayGraphedItem", new String[]{"version", "1"})
                    .addMatch(XrayTrickplayItem.Parser.class, "type", "xrayTrickplayItem", new String[]{"version", "1"})
                    .addMatch(RelatedCollectionBlueprintedItem.Parser.class, "type", "relatedCollectionBlueprintedItem", new String[]{"version", "1"})
                    .build();
    /**
     * Two type strings occur twice: navigational and pagination each have a version 1 and a
     * version 2 entry that differ only in the version pair, so for example type navigational with
     * version 2 selects NavigationalActionV2.Parser. The type value remove is bound to
     * ChangeAction.Parser.
     */
    public static final ParserMapFunction<Action> ACTION_TYPE_PARSER_MAP_FUNCTION =
            ParserMapFunction.Builder.<Action>newBuilder()
                    .addMatch(NavigationalAction.Parser.class, "type", "navigational", new String[]{"version", "1"})
                    .addMatch(NavigationalActionV2.Parser.class, "type", "navigational", new String[]{"version", "2"})
                    .addMatch(ChangeAction.Parser.class, "type", "remove", new String[]{"version", "1"})
                    .addMatch(PaginationAction.Parser.class, "type", "pagination", new String[]{"version", "1"})
                    .addMatch(PaginationActionV2.Parser.class, "type", "pagination", new String[]{"version", "2"})
                    .build();
    /**
     * Repeats the two navigational entries of ACTION_TYPE_PARSER_MAP_FUNCTION with the same type
     * and version pairs; the two lists are built separately, so a navigational parser added to one
     * is not present in the other.
     */
    public static final ParserMapFunction<NavigationalActionBase> NAVIGATIONALACTIONBASE_TYPE_PARSER_MAP_FUNCTION =
            ParserMapFunction.Builder.<NavigationalActionBase>newBuilder()
                    .addMatch(NavigationalAction.Parser.class, "type", "navigational", new String[]{"version", "1"})
                    .addMatch(NavigationalActionV2.Parser.class, "type", "navigational", new String[]{"version", "2"})
                    .build();
    /**
     * Mirrors the two pagination entries of ACTION_TYPE_PARSER_MAP_FUNCTION in the same way, with
     * version 1 and version 2 told apart only by the version pair.
     */
    public static final ParserMapFunction<PaginationActionBase> PAGINATIONACTIONBASE_TYPE_PARSER_MAP_FUNCTION =
            ParserMapFunction.Builder.<PaginationActionBase>newBuilder()
                    .addMatch(PaginationAction.Parser.class, "type", "pagination", new String[]{"version", "1"})
                    .addMatch(PaginationActionV2.Parser.class, "type", "pagination", new String[]{"version", "2"})
                    .build();
    /**
     * Twelve collection layouts, each with its own type string and version 1. There is no version
     * 2 entry in this list; CollectionV2.Parser is registered instead in
     * WIDGET_TYPE_PARSER_MAP_FUNCTION under type collection.
     */
    public static final ParserMapFunction<Collection> COLLECTION_TYPE_PARSER_MAP_FUNCTION =
            ParserMapFunction.Builder.<Collection>newBuilder()
                    .addMatch(Grid.Parser.class, "type", "grid", new String[]{"version", "1"})
                    .addMatch(GridPreview.Parser.class, "type", "gridPreview", new String[]{"version", "1"})
                    .addMatch(VerticalList.Parser.class, "type", "verticalList", new String[]{"version", "1"})
                    .addMatch(Carousel.Parser.class, "type", "carousel", new String[]{"version", "1"})
                    .addMatch(HeroCarousel.Parser.class, "type", "heroCarousel", new String[]{"version", "1"})
                    .addMatch(SeededCarousel.Parser.class, "type", "seededCarousel", new String[]{"version", "1"})
                    .addMatch(SeededGridPreview.Parser.class, "type", "seededGridPreview", new String[]{"version", "1"})
                    .addMatch(FacetedCarousel.Parser.class, "type", "facetedCarousel", new String[]{"version", "1"})
                    .addMatch(VerticalGroup.Parser.class, "type", "verticalGroup", new String[]{"version", "1"})
                    .addMatch(ContinuousPlaybackQueue.Parser.class, "type", "continuousPlaybackQueue", new String[]{"version", "1"})
                    .addMatch(SelectableTextLinks.Parser.class, "type", "selectableTextLinks", new String[]{"version", "1"})
                    .addMatch(Tile.Parser.class, "type", "tile", new String[]{"version", "1"})
                    .build();
    /**
     * Uses the same singleFilter and multiFilter type strings as FILTER_TYPE_PARSER_MAP_FUNCTION
     * but with version 2, mapping them to the V2 classes; the version 1 classes are registered
     * only in that other list.
     */
    public static final ParserMapFunction<FilterBase> FILTERBASE_TYPE_PARSER_MAP_FUNCTION =
            ParserMapFunction.Builder.<FilterBase>newBuilder()
                    .addMatch(SingleFilterV2.Parser.class, "type", "singleFilter", new String[]{"version", "2"})
                    .addMatch(MultiFilterV2.Parser.class, "type", "multiFilter", new String[]{"version", "2"})
                    .build();
    /**
     * Only a version key is given, with no type key; version 2 maps to FiltersV2.Parser, and no
     * other version has an entry.
     */
    public static final ParserMapFunction<FiltersBase> FILTERSBASE_TYPE_PARSER_MAP_FUNCTION =
            ParserMapFunction.Builder.<FiltersBase>newBuilder()
                    .addMatch(FiltersV2.Parser.class, "version", "2")
                    .build();
    /**
     * Version-only dispatch between two generations: version 1 gives Section.Parser and version 2
     * gives SectionV2.Parser.
     */
    public static final ParserMapFunction<SectionBase> SECTIONBASE_TYPE_PARSER_MAP_FUNCTION =
            ParserMapFunction.Builder.<SectionBase>newBuilder()
                    .addMatch(Section.Parser.class, "version", "1")
                    .addMatch(SectionV2.Parser.class, "version", "2")
                    .build();
    /**
     * Version 1 counterpart of FILTERBASE_TYPE_PARSER_MAP_FUNCTION, with identical type strings,
     * so the version pair is what decides between SingleFilter and SingleFilterV2, and between
     * MultiFilter and MultiFilterV2.
     */
    public static final ParserMapFunction<Filter> FILTER_TYPE_PARSER_MAP_FUNCTION =
            ParserMapFunction.Builder.<Filter>newBuilder()
                    .addMatch(SingleFilter.Parser.class, "type", "singleFilter", new String[]{"version", "1"})
                    .addMatch(MultiFilter.Parser.class, "type", "multiFilter", new String[]{"version", "1"})
                    .build();
    /**
     * Single version-only entry: version 2 maps to FilterValueV2.Parser, and no other version is
     * listed.
     */
    public static final ParserMapFunction<FilterValueBase> FILTERVALUEBASE_TYPE_PARSER_MAP_FUNCTION =
            ParserMapFunction.Builder.<FilterValueBase>newBuilder()
                    .addMatch(FilterValueV2.Parser.class, "version", "2")
                    .build();
    /**
     * Version 1 gives Items.Parser and version 2 gives ItemsV2.Parser; no type key is consulted.
     */
    public static final ParserMapFunction<ItemsBase> ITEMSBASE_TYPE_PARSER_MAP_FUNCTION =
            ParserMapFunction.Builder.<ItemsBase>newBuilder()
                    .addMatch(Items.Parser.class, "version", "1")
                    .addMatch(ItemsV2.Parser.class, "version", "2")
                    .build();
    /**
     * Same version-only pattern for pages: version 1 gives Page.Parser and version 2 gives
     * PageV2.Parser.
     */
    public static final ParserMapFunction<PageBase> PAGEBASE_TYPE_PARSER_MAP_FUNCTION =
            ParserMapFunction.Builder.<PageBase>newBuilder()
                    .addMatch(Page.Parser.class, "version", "1")
                    .addMatch(PageV2.Parser.class, "version", "2")
                    .build();
    /**
     * Mixes versions in one list: the collection and navigations entries match at version 2 and
     * the other five widgets at version 1. TimeIndexedCollection and XrayTab come from the xray
     * package, and NavigationsV2.Parser is also the sole entry of
     * NAVIGATIONSBASE_TYPE_PARSER_MAP_FUNCTION.
     */
    public static final ParserMapFunction<Widget> WIDGET_TYPE_PARSER_MAP_FUNCTION =
            ParserMapFunction.Builder.<Widget>newBuilder()
                    .addMatch(DataWidget.Parser.class, "type", "dataWidget", new String[]{"version", "1"})
                    .addMatch(WidgetGroup.Parser.class, "type", "widgetGroup", new String[]{"version", "1"})
                    .addMatch(CollectionV2.Parser.class, "type", "collection", new String[]{"version", "2"})
                    .addMatch(TimeIndexedCollection.Parser.class, "type", "timeIndexedCollection", new String[]{"version", "1"})
                    .addMatch(NavigationsV2.Parser.class, "type", "navigations", new String[]{"version", "2"})
                    .addMatch(XrayTab.Parser.class, "type", "xrayTab", new String[]{"version", "1"})
                    .addMatch(ItemsWidget.Parser.class, "type", "itemsWidget", new String[]{"version", "1"})
                    .build();
    /**
     * Version-only dispatch: version 1 gives Sort.Parser and version 2 gives SortV2.Parser.
     */
    public static final ParserMapFunction<SortBase> SORTBASE_TYPE_PARSER_MAP_FUNCTION =
            ParserMapFunction.Builder.<SortBase>newBuilder()
                    .addMatch(Sort.Parser.class, "version", "1")
                    .addMatch(SortV2.Parser.class, "version", "2")
                    .build();
    /**
     * Version-only dispatch for sort lists: version 1 gives Sorts.Parser and version 2 gives
     * SortsV2.Parser.
     */
    public static final ParserMapFunction<SortsBase> SORTSBASE_TYPE_PARSER_MAP_FUNCTION =
            ParserMapFunction.Builder.<SortsBase>newBuilder()
                    .addMatch(Sorts.Parser.class, "version", "1")
                    .addMatch(SortsV2.Parser.class, "version", "2")
                    .build();
    /**
     * Only version 1 is registered, mapping to SortOption.Parser.
     */
    public static final ParserMapFunction<SortOptionBase> SORTOPTIONBASE_TYPE_PARSER_MAP_FUNCTION =
            ParserMapFunction.Builder.<SortOptionBase>newBuilder()
                    .addMatch(SortOption.Parser.class, "version", "1")
                    .build();
    /**
     * Matches NavigationsV2.Parser on version 2 alone, whereas WIDGET_TYPE_PARSER_MAP_FUNCTION
     * requires type navigations as well.
     */
    public static final ParserMapFunction<NavigationsBase> NAVIGATIONSBASE_TYPE_PARSER_MAP_FUNCTION =
            ParserMapFunction.Builder.<NavigationsBase>newBuilder()
                    .addMatch(NavigationsV2.Parser.class, "version", "2")
                    .build();
    /**
     * Only version 1 is registered, mapping to TitleActionsV1.Parser.
     */
    public static final ParserMapFunction<TitleActions> TITLEACTIONS_TYPE_PARSER_MAP_FUNCTION =
            ParserMapFunction.Builder.<TitleActions>newBuilder()
                    .addMatch(TitleActionsV1.Parser.class, "version", "1")
                    .build();
}
