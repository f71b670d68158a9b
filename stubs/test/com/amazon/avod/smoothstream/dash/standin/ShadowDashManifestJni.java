// Stand-in for the playback native library's DASH manifest parser (DashManifestJni's natives).
// On for every Robolectric run (src/test/resources/robolectric.properties).
package com.amazon.avod.smoothstream.dash.standin;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.smoothstream.dash.DashManifestJni;
import com.google.common.io.BaseEncoding;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the playback native library's DASH manifest parser ({@link DashManifestJni}'s
 * natives), which a JVM doesn't have: a test-side device stand-in that parses the MPD XML in plain
 * Java (DOM). Handles are ids into a table of the document's elements (0 is "none"); release frees
 * the manifest's ids. Each accessor reads the element or attribute its name says, from the node
 * its handle names. MPD and Period durations (ISO-8601) come back in 100-ns units, the manifest
 * time scale DashManifestJni's callers use; segment times stay in their element's own timescale.
 * <ul>
 * <li>SegmentDurations (child of the AdaptationSet, attribute timescale) holds S elements
 * {@code t} (optional start), {@code d}, {@code r} (repeats), like a SegmentTimeline.</li>
 * <li>getRange/getFragmentSize: the callers pass the representation's bandwidth as the range
 * index; the range is that representation's SegmentURL@mediaRange.</li>
 * <li>Representation attributes the AdaptationSet may carry for all (mimeType, codecs,
 * frameRate, audioSamplingRate, SegmentList, SegmentTemplate, AudioChannelConfiguration) are
 * taken from there when the Representation lacks them.</li>
 * </ul>
 */
@Implements(DashManifestJni.class)
public class ShadowDashManifestJni {
    private static final String PLAYREADY_SCHEME = "urn:uuid:9a04f079-9840-4286-ab92-e65be0885f95";
    private static final String WIDEVINE_SCHEME = "urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed";
    private static final Pattern ISO_DURATION = Pattern.compile(
            "-?P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?");

    private static final Map<Long, Element> sNodes = new HashMap<>();
    private static final Map<Element, Long> sHandles = new IdentityHashMap<>();
    private static long sNextHandle = 1;

    // ---- handles ----

    private static synchronized long handle(final Element element) {
        if (element == null) {
            return 0;
        }
        Long handle = sHandles.get(element);
        if (handle == null) {
            handle = sNextHandle++;
            sHandles.put(element, handle);
            sNodes.put(handle, element);
        }
        return handle;
    }

    private static synchronized Element node(final long handle) {
        final Element element = sNodes.get(handle);
        if (element == null) {
            throw new IllegalStateException("No manifest node for handle " + handle);
        }
        return element;
    }

    // ---- DOM helpers ----

    private static List<Element> children(final Element parent, final String localName) {
        final List<Element> result = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && localName.equals(localName(child))) {
                result.add((Element) child);
            }
        }
        return result;
    }

    private static Element child(final Element parent, final String localName) {
        final List<Element> found = children(parent, localName);
        return found.isEmpty() ? null : found.get(0);
    }

    private static Element child(final Element parent, final String localName, final int index) {
        final List<Element> found = children(parent, localName);
        return index >= 0 && index < found.size() ? found.get(index) : null;
    }

    private static String localName(final Node node) {
        final String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    /** The attribute of this local name (any namespace prefix), or null. */
    private static String attr(final Element element, final String localName) {
        if (element == null) {
            return null;
        }
        final NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            if (localName.equals(localName(attributes.item(i)))) {
                return attributes.item(i).getNodeValue();
            }
        }
        return null;
    }

    private static long longAttr(final Element element, final String localName, final long absent) {
        final String value = attr(element, localName);
        return value == null ? absent : Long.parseLong(value.trim());
    }

    private static int intAttr(final Element element, final String localName, final int absent) {
        return (int) longAttr(element, localName, absent);
    }

    private static boolean boolAttr(final Element element, final String localName) {
        final String value = attr(element, localName);
        // Alignment attributes are "true"/"false" or a non-zero group number.
        return value != null && !value.equals("false") && !value.equals("0");
    }

    private static String text(final Element element) {
        return element == null ? null : element.getTextContent().trim();
    }

    /** ISO-8601 duration in 100-ns units (the manifest time scale); 0 when absent. */
    private static long duration100ns(final String iso) {
        if (iso == null) {
            return 0;
        }
        final Matcher m = ISO_DURATION.matcher(iso.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Not an ISO-8601 duration: " + iso);
        }
        final long days = number(m.group(1)) * 365 + number(m.group(2)) * 30 + number(m.group(3));
        BigDecimal seconds = BigDecimal.valueOf(((days * 24 + number(m.group(4))) * 60 + number(m.group(5))) * 60);
        if (m.group(6) != null) {
            seconds = seconds.add(new BigDecimal(m.group(6)));
        }
        final long units = seconds.movePointRight(7).longValue();
        return iso.trim().startsWith("-") ? -units : units;
    }

    private static long number(final String digits) {
        return digits == null ? 0 : Long.parseLong(digits);
    }

    private static Element adaptationSetOf(final Element representation) {
        return (Element) representation.getParentNode();
    }

    /** The representation's own attribute, else the adaptation set's. */
    private static String inherited(final Element representation, final String localName) {
        final String own = attr(representation, localName);
        return own != null ? own : attr(adaptationSetOf(representation), localName);
    }

    /** The representation's own child element, else the adaptation set's. */
    private static Element inheritedChild(final Element representation, final String localName) {
        final Element own = child(representation, localName);
        return own != null ? own : child(adaptationSetOf(representation), localName);
    }

    /** [time, duration] of each chunk of an S-list (SegmentDurations, SegmentTimeline). */
    private static List<long[]> chunks(final Element sList) {
        final List<long[]> result = new ArrayList<>();
        long time = 0;
        for (final Element s : children(sList, "S")) {
            time = longAttr(s, "t", time);
            final long duration = longAttr(s, "d", 0);
            for (long repeat = longAttr(s, "r", 0); repeat >= 0; repeat--) {
                result.add(new long[] {time, duration});
                time += duration;
            }
        }
        return result;
    }

    private static List<long[]> timelineChunks(final long templateHandle) {
        final Element timeline = child(node(templateHandle), "SegmentTimeline");
        return timeline == null ? new ArrayList<>() : chunks(timeline);
    }

    /** begin and end of a "begin-end" byte range. */
    private static long[] range(final String range) {
        final int dash = range.indexOf('-');
        return new long[] {Long.parseLong(range.substring(0, dash).trim()), Long.parseLong(range.substring(dash + 1).trim())};
    }

    private static String mediaRange(final long adaptationSetHandle, final int segmentIndex, final int bandwidth) {
        for (final Element representation : children(node(adaptationSetHandle), "Representation")) {
            if (intAttr(representation, "bandwidth", 0) == bandwidth) {
                final Element segmentList = inheritedChild(representation, "SegmentList");
                return attr(child(segmentList, "SegmentURL", segmentIndex), "mediaRange");
            }
        }
        return null;
    }

    // ---- parse and release ----

    @Implementation
    protected static long parse(final ByteBuffer data, final int length, final int flags) throws ContentException {
        final byte[] bytes = new byte[length];
        data.duplicate().position(0).get(bytes, 0, length);
        final Document document;
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // A fully built tree: some callers read it outside DashManifestJni's lock.
            factory.setFeature("http://apache.org/xml/features/dom/defer-node-expansion", false);
            document = factory.newDocumentBuilder().parse(new InputSource(new ByteArrayInputStream(bytes)));
        } catch (final Exception e) {
            throw new ContentException(ContentException.ContentError.MALFORMED_MANIFEST, "Unparsable MPD: " + e.getMessage());
        }
        final Element mpd = document.getDocumentElement();
        if (!"MPD".equals(localName(mpd))) {
            throw new ContentException(ContentException.ContentError.MALFORMED_MANIFEST, "Root element is not MPD");
        }
        if ((flags & DashManifestJni.BehaviorFlags.MANIFEST_FLAGS_VALIDATE_OBJECT_GRAPH) != 0) {
            for (final Element period : children(mpd, "Period")) {
                for (final Element adaptationSet : children(period, "AdaptationSet")) {
                    if (children(adaptationSet, "Representation").isEmpty()) {
                        throw new ContentException(ContentException.ContentError.MALFORMED_MANIFEST,
                                "AdaptationSet without Representation");
                    }
                }
            }
        }
        return handle(mpd);
    }

    @Implementation
    protected static synchronized void release(long handle) {
        final Document document = node(handle).getOwnerDocument();
        for (final Iterator<Map.Entry<Long, Element>> it = sNodes.entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry<Long, Element> entry = it.next();
            if (entry.getValue().getOwnerDocument() == document) {
                sHandles.remove(entry.getValue());
                it.remove();
            }
        }
    }

    @Implementation
    protected static String getNativeLibraryVersion() { return "2.3"; }
    @Implementation
    protected static String getNativeCodeCompileTime() { return "test-side stand-in"; }

    // ---- AdaptationSet ----

    @Implementation
    protected static String getAdaptationSetAspectRatio(long h) { return attr(node(h), "par"); }
    @Implementation
    protected static String getAdaptationSetAudioTrackId(long h) { return attr(node(h), "audioTrackId"); }
    @Implementation
    protected static String getAdaptationSetBaseUrl(long h) { return text(child(node(h), "BaseURL")); }
    @Implementation
    protected static boolean getAdaptationSetBitstreamSwitching(long h) { return boolAttr(node(h), "bitstreamSwitching"); }
    @Implementation
    protected static String getAdaptationSetContentType(long h) { return attr(node(h), "contentType"); }

    @Implementation
    protected static long getAdaptationSetProtection(long h, int i) {
        return handle(child(node(h), "ContentProtection", i));
    }

    @Implementation
    protected static int getAdaptationSetProtectionCount(long h) { return children(node(h), "ContentProtection").size(); }
    @Implementation
    protected static String getAdaptationSetLanguage(long h) { return attr(node(h), "lang"); }

    @Implementation
    protected static String getAdaptationSetMimeType(long h) {
        final Element adaptationSet = node(h);
        final String own = attr(adaptationSet, "mimeType");
        return own != null ? own : attr(child(adaptationSet, "Representation"), "mimeType");
    }

    @Implementation
    protected static long getAdaptationSetRepresentation(long h, int i) {
        return handle(child(node(h), "Representation", i));
    }

    @Implementation
    protected static int getAdaptationSetRepresentationCount(long h) { return children(node(h), "Representation").size(); }
    @Implementation
    protected static boolean getAdaptationSetSegmentAlignment(long h) { return boolAttr(node(h), "segmentAlignment"); }
    @Implementation
    protected static long getAdaptationSetSegmentDurations(long h) { return handle(child(node(h), "SegmentDurations")); }
    @Implementation
    protected static int getAdaptationSetStartWithSap(long h) { return intAttr(node(h), "startWithSAP", 0); }
    @Implementation
    protected static boolean getAdaptationSetSubsegmentAlignment(long h) { return boolAttr(node(h), "subsegmentAlignment"); }

    @Implementation
    protected static int getAdaptationSetSubsegmentStartsWithSap(long h) {
        return intAttr(node(h), "subsegmentStartsWithSAP", 0);
    }

    // ---- AudioChannelConfiguration ----

    @Implementation
    protected static String getAudioChannelConfigurationSchemeIdUri(long h) { return attr(node(h), "schemeIdUri"); }
    @Implementation
    protected static String getAudioChannelConfigurationValue(long h) { return attr(node(h), "value"); }

    // ---- fragments ----

    @Implementation
    protected static long getFragmentSize(long h, int i, int rangeIndex) {
        final String range = mediaRange(h, i, rangeIndex);
        if (range == null) {
            return 0;
        }
        final long[] beginEnd = range(range);
        return beginEnd[1] - beginEnd[0] + 1;
    }

    @Implementation
    protected static String getRange(long h, int i, int rangeIndex) { return mediaRange(h, i, rangeIndex); }

    // ---- MPD ----

    @Implementation
    protected static String getMpdAvailabilityStartTime(long h) { return attr(node(h), "availabilityStartTime"); }
    @Implementation
    protected static String getMpdBaseUrl(long h) { return text(child(node(h), "BaseURL")); }

    /** A pattern template manifest addresses segments by a SegmentTemplate pattern with no SegmentTimeline. */
    @Implementation
    protected static boolean getMpdIsPattermTemplateManifest(long h) {
        boolean anyTemplate = false;
        for (final Element period : children(node(h), "Period")) {
            for (final Element adaptationSet : children(period, "AdaptationSet")) {
                for (final Element representation : children(adaptationSet, "Representation")) {
                    final Element template = inheritedChild(representation, "SegmentTemplate");
                    if (template == null || child(template, "SegmentTimeline") != null) {
                        return false;
                    }
                    anyTemplate = true;
                }
            }
        }
        return anyTemplate;
    }

    @Implementation
    protected static long getMpdMediaPresentationDuration(long h) {
        return duration100ns(attr(node(h), "mediaPresentationDuration"));
    }

    @Implementation
    protected static long getMpdMinBufferTime(long h) { return duration100ns(attr(node(h), "minBufferTime")); }
    @Implementation
    protected static long getMpdMinimumUpdatePeriod(long h) { return duration100ns(attr(node(h), "minimumUpdatePeriod")); }
    @Implementation
    protected static long getMpdPeriod(long h, int i) { return handle(child(node(h), "Period", i)); }
    @Implementation
    protected static int getMpdPeriodCount(long h) { return children(node(h), "Period").size(); }
    @Implementation
    protected static String getMpdProfiles(long h) { return attr(node(h), "profiles"); }
    @Implementation
    protected static String getMpdSchemaLocation(long h) { return attr(node(h), "schemaLocation"); }

    @Implementation
    protected static long getMpdSuggestedPresentationDelay(long h) {
        return duration100ns(attr(node(h), "suggestedPresentationDelay"));
    }

    @Implementation
    protected static long getMpdTimeShiftBufferDepth(long h) { return duration100ns(attr(node(h), "timeShiftBufferDepth")); }

    /** 1 for a dynamic MPD, 0 for a static one. */
    @Implementation
    protected static int getMpdType(long h) { return "dynamic".equals(attr(node(h), "type")) ? 1 : 0; }

    // ---- Period ----

    @Implementation
    protected static String getPeriodBaseUrl(long h) { return text(child(node(h), "BaseURL")); }
    @Implementation
    protected static long getPeriodAdaptationSet(long h, int i) { return handle(child(node(h), "AdaptationSet", i)); }
    @Implementation
    protected static int getPeriodAdaptationSetCount(long h) { return children(node(h), "AdaptationSet").size(); }

    /** The group of the period's first adaptation set (0: none). */
    @Implementation
    protected static int getPeriodAdaptationSetGroup(long h) { return intAttr(child(node(h), "AdaptationSet"), "group", 0); }
    @Implementation
    protected static String getPeriodId(long h) { return attr(node(h), "id"); }

    @Implementation
    protected static String getPeriodPeriodAssetIdentifierSchemeIdUri(long h) {
        return attr(child(node(h), "AssetIdentifier"), "schemeIdUri");
    }

    @Implementation
    protected static String getPeriodPeriodAssetIdentifierValue(long h) {
        return attr(child(node(h), "AssetIdentifier"), "value");
    }

    @Implementation
    protected static long getPeriodStart(long h) { return duration100ns(attr(node(h), "start")); }

    @Implementation
    protected static long getPeriodSupplementalProperty(long h, int i) {
        return handle(child(node(h), "SupplementalProperty", i));
    }

    @Implementation
    protected static int getPeriodSupplementalPropertyCount(long h) {
        return children(node(h), "SupplementalProperty").size();
    }

    // ---- DRM ----

    @Implementation
    protected static String getProtectionDefaultKid(long h) { return attr(node(h), "default_KID"); }
    @Implementation
    protected static String getProtectionPssh(long h) { return text(child(node(h), "pssh")); }
    @Implementation
    protected static String getProtectionSchemeIdUri(long h) { return attr(node(h), "schemeIdUri"); }
    @Implementation
    protected static String getProtectionValue(long h) { return attr(node(h), "value"); }

    /**
     * The first pssh (base64, or hex when asked) of a ContentProtection of the PlayReady or the
     * Widevine system anywhere in the manifest; null when there is none.
     */
    @Implementation
    protected static String getPssh(long h, boolean playready, boolean hexEncode) {
        final String scheme = playready ? PLAYREADY_SCHEME : WIDEVINE_SCHEME;
        for (final Element period : children(node(h), "Period")) {
            for (final Element adaptationSet : children(period, "AdaptationSet")) {
                for (final Element protection : children(adaptationSet, "ContentProtection")) {
                    final String pssh = text(child(protection, "pssh"));
                    if (scheme.equalsIgnoreCase(attr(protection, "schemeIdUri")) && pssh != null && !pssh.isEmpty()) {
                        return hexEncode ? BaseEncoding.base16().encode(BaseEncoding.base64().decode(pssh)) : pssh;
                    }
                }
            }
        }
        return null;
    }

    // ---- Representation ----

    @Implementation
    protected static long getRepresentationAudioChannelConfiguration(long h) {
        return handle(inheritedChild(node(h), "AudioChannelConfiguration"));
    }

    @Implementation
    protected static int getRepresentationAudioSamplingRate(long h) {
        final String rate = inherited(node(h), "audioSamplingRate");
        return rate == null ? 0 : Integer.parseInt(rate.trim());
    }

    @Implementation
    protected static int getRepresentationBandwidth(long h) { return intAttr(node(h), "bandwidth", 0); }
    @Implementation
    protected static String getRepresentationBaseUrl(long h) { return text(child(node(h), "BaseURL")); }
    @Implementation
    protected static String getRepresentationCodecPrivateData(long h) { return attr(node(h), "codecPrivateData"); }
    @Implementation
    protected static String getRepresentationCodecs(long h) { return inherited(node(h), "codecs"); }
    @Implementation
    protected static String getRepresentationFrameRate(long h) { return inherited(node(h), "frameRate"); }
    @Implementation
    protected static int getRepresentationHeight(long h) { return intAttr(node(h), "height", 0); }
    @Implementation
    protected static String getRepresentationId(long h) { return attr(node(h), "id"); }
    @Implementation
    protected static long getRepresentationSegmentList(long h) { return handle(inheritedChild(node(h), "SegmentList")); }

    @Implementation
    protected static long getRepresentationSegmentTemplate(long h) {
        return handle(inheritedChild(node(h), "SegmentTemplate"));
    }

    @Implementation
    protected static String getRepresentationStorageAspectRatio(long h) { return attr(node(h), "sar"); }

    @Implementation
    protected static long getRepresentationSupplementalProperty(long h, int i) {
        return handle(child(node(h), "SupplementalProperty", i));
    }

    @Implementation
    protected static int getRepresentationSupplementalPropertyCount(long h) {
        return children(node(h), "SupplementalProperty").size();
    }

    @Implementation
    protected static int getRepresentationWidth(long h) { return intAttr(node(h), "width", 0); }

    // ---- SegmentDurations ----

    @Implementation
    protected static int getSegmentDuration(long h, int i) { return (int) chunks(node(h)).get(i)[1]; }
    @Implementation
    protected static long getSegmentDurationTimestamp(long h, int i) { return chunks(node(h)).get(i)[0]; }
    @Implementation
    protected static int getSegmentDurationsCount(long h) { return chunks(node(h)).size(); }
    @Implementation
    protected static int getSegmentDurationsTimescale(long h) { return intAttr(node(h), "timescale", 1); }

    // ---- SegmentList ----

    @Implementation
    protected static int getSegmentListDuration(long h) { return intAttr(node(h), "duration", 0); }

    @Implementation
    protected static long getSegmentListInitRangeBegin(long h) {
        return range(attr(child(node(h), "Initialization"), "range"))[0];
    }

    @Implementation
    protected static long getSegmentListInitRangeEnd(long h) {
        return range(attr(child(node(h), "Initialization"), "range"))[1];
    }

    @Implementation
    protected static long getSegmentListMediaRangeBegin(long h, int i) {
        return range(attr(child(node(h), "SegmentURL", i), "mediaRange"))[0];
    }

    @Implementation
    protected static long getSegmentListMediaRangeEnd(long h, int i) {
        return range(attr(child(node(h), "SegmentURL", i), "mediaRange"))[1];
    }

    @Implementation
    protected static int getSegmentListMediaRangeCount(long h) { return children(node(h), "SegmentURL").size(); }
    @Implementation
    protected static int getSegmentListTimescale(long h) { return intAttr(node(h), "timescale", 1); }

    // ---- SegmentTemplate ----

    @Implementation
    protected static String getSegmentTemplateInitialization(long h) { return attr(node(h), "initialization"); }
    @Implementation
    protected static String getSegmentTemplateMedia(long h) { return attr(node(h), "media"); }
    @Implementation
    protected static int getSegmentTemplateStartNumber(long h) { return intAttr(node(h), "startNumber", 1); }
    @Implementation
    protected static int getSegmentTemplateTimescale(long h) { return intAttr(node(h), "timescale", 1); }

    // ---- SegmentTimeline (S entries: count and repeat; chunks: time, offset, duration) ----

    @Implementation
    protected static int getSegmentTimelineCount(long h) {
        final Element timeline = child(node(h), "SegmentTimeline");
        return timeline == null ? 0 : children(timeline, "S").size();
    }

    @Implementation
    protected static int getSegmentTimelineRepeat(long h, int i) {
        return intAttr(child(child(node(h), "SegmentTimeline"), "S", i), "r", 0);
    }

    @Implementation
    protected static long getSegmentTimelineTime(long h, int i) { return timelineChunks(h).get(i)[0]; }

    /** The template's presentationTimeOffset, which every chunk of it shares. */
    @Implementation
    protected static long getSegmentTimelineTimeOffset(long h, int i) {
        return longAttr(node(h), "presentationTimeOffset", 0);
    }

    @Implementation
    protected static int getSegmentTimelineDuration(long h, int i) { return (int) timelineChunks(h).get(i)[1]; }
    @Implementation
    protected static int getSegmentTimelineChunkCount(long h) { return timelineChunks(h).size(); }

    // ---- SupplementalProperty ----

    @Implementation
    protected static String getSupplementalPropertySchemeIdUri(long h) { return attr(node(h), "schemeIdUri"); }
    @Implementation
    protected static String getSupplementalPropertyValue(long h) { return attr(node(h), "value"); }
}
