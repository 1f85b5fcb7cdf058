/*
 * Parses VAST ad XML from a stream into a VastClipAd with a SAX parser whose handler works as a
 * state machine. processXML buffers the whole stream, sets up the parser and feeds events to
 * VastXMLHandler. The handler records the title, wrapper URL, click URLs, skip offset and
 * candidate media files, plus tracking URLs keyed by progress percent or by pause/resume event.
 * When MediaFiles closes, it picks one media URL, preferring mp4 over 3gp and choosing by width
 * and bitrate caps. A single enum field is set by start tags and read by end tags, so the order of
 * elements in the XML decides where text is stored.
 */
package tv.privotia.android.smartclip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import tv.privotia.android.api.AppConfiguration;
import tv.privotia.android.controller.AppInfoController;
import tv.privotia.android.util.LiveTracker;

/**
 * VastClipParser is responsible for parsing VAST clip XML response data using a SAX parser.
 */
public class VastClipParser {

    /**
     * These event names are the keys of ad.tracking; startElement files a replay event under
     * resume.
     */
    public static final String TRACKING_PAUSE = "pause";
    public static final String TRACKING_RESUME = "resume";
    public static final String TRACKING_REPLAY = "replay";

    // VAST tracking points
    public static Map<String, Integer> progressValue = new HashMap<String, Integer>();
    static {
        // Maps lower-cased tracking event names to progress percentages; a match keys the URL in
        // ad.liveTracking, and an unlisted event looks up null and is not stored by progress.
        progressValue.put("start", 0);
        progressValue.put("firstquartile", 25);
        progressValue.put("midpoint", 50);
        progressValue.put("thirdquartile", 75);
        progressValue.put("complete", 100);
    }

    /**
     * Parse clip XML
     * @param response input stream containing clip XML
     * @param ad optional VastClipAd previously fetched to use as input
     * @param doFallback set to force processing of fallback clips irrespective of the fallback flag
     * @return the parsed ad, or null if parsing fails or a fallback ad was not forced through
     */
    public VastClipAd processXML(InputStream response, VastClipAd ad, boolean doFallback) {

        // Read the whole input stream into memory as UTF-8 text
        InputStream xmlStream;
        try {
            // The response is copied in 128 KB chunks until read returns -1, so all of it is in
            // memory before parsing; an empty stream gives empty input, which the parser rejects,
            // and the method returns null from the catch below.
            byte[] buffer = new byte[128*1024];
            ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
            int length;
            while ((length = response.read(buffer)) != -1) {
                responseBuffer.write(buffer, 0, length);
            }
            
            // Decoding and re-encoding as UTF-8 hands the parser well-formed UTF-8, since
            // malformed byte sequences become the replacement character instead of failing; UTF-8
            // is a required charset, so the name lookup cannot fail.
            byte[] bytes = new String(responseBuffer.toByteArray(), "UTF-8").getBytes("UTF-8");
            xmlStream = new ByteArrayInputStream(bytes);

            // The caller's stream is closed here on success and in the catch on failure, so this
            // method owns closing it either way.
            response.close();
        } catch(Throwable t) {
            try {
                response.close();
            } catch(Throwable ignored) {
            }
            // Any failure while reading, errors included, returns null without parsing.
            return null;
        }

        // Parse XML
        try {
            SAXParserFactory saxparserfactory = SAXParserFactory.newInstance();
            // Namespace awareness makes the handler receive unprefixed local names, which is what
            // every name comparison in it uses.
            saxparserfactory.setNamespaceAware(true);
            SAXParser parser = saxparserfactory.newSAXParser();
            XMLReader xmlreader = parser.getXMLReader();

            // Disable external entity resolution
            try {
                // Keeps the parser from loading external entities named in the XML; a parser that
                // rejects these feature names is still used unchanged.
                xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException se) {
                // parser does not support these features
            }

            // A new handler per call keeps parse state from carrying over between responses; a
            // passed-in ad is filled in place rather than replaced.
            VastXMLHandler handler = new VastXMLHandler(ad);
            xmlreader.setContentHandler(handler);
            xmlreader.parse(new InputSource(xmlStream));

            // If this is a fallback ad and we weren't told to force it through, then do fallback pings on impression if any
            if(handler.isFallback() && !doFallback) {
                // A fallback ad that was not forced has each impression URL passed to
                // LiveTracker.pingUrl, and then the ad is discarded.
                ArrayList<String> impressions = handler.getImpressionUrls();
                if(impressions != null) {
                    for(String url : impressions) {
                        LiveTracker.pingUrl(url, null, false);
                    }                   
                }
                return null;
            } else {
                // getAd applies its own checks and can still return null.
                return handler.getAd(); 
            }
        } catch (Exception e) {
            // Parser setup failures, parse errors and runtime exceptions from the handler all end
            // here as null.
            return null;
        }
    }

    
    /**
     * startElement sets state and reads attributes, characters accumulates text, and endElement
     * stores that text according to state and element name. State is not restored when an element
     * closes, so it stays at whatever the last relevant start tag set.
     */
    public static class VastXMLHandler extends DefaultHandler {

        /**
         * Cleared by error or fatalError; once false, getAd returns null.
         */
        public boolean success = true;
        public VastClipAd ad = new VastClipAd();
        /**
         * Reset to null after every end tag, so it holds all text since the previous end tag,
         * including whitespace before a child's start tag, which trim removes.
         */
        public StringBuffer text = null;
        /**
         * Created on the first Impression end tag.
         */
        public ArrayList<String> impUrls = null;
        /**
         * Caps for choosing among media files; the constructor doubles them to 2400 and 1440 for a
         * TV app.
         */
        public int maxVideoAdBitrate = 1200;
        public int maxVideoAdWidth = 720;
        
        /**
         * MEDIAFILES and MEDIAFILEOTHER mark media files that endElement does not collect.
         */
        public enum State { START, CONTENT, ADTITLE, TRACKING, TRACKINGEVENTS, VIDEOCLICKS, MEDIAFILES, MEDIAFILEMP4, MEDIAFILE3GP, MEDIAFILEOTHER, MEDIAFILE, CLICKTHROUGH, CLICKTRACKING, WRAPPER };
        public State state = State.START;
        /**
         * Set by a Fallback start tag; characters turns it into doFallback once the accumulated
         * text reads true.
         */
        public boolean inFallback = false;
        public boolean inImpression = false;
        
        public boolean doFallback = false;
                
        /**
         * Progress percent for the pending tracking or impression URL; null means the URL is not
         * added to liveTracking.
         */
        public Integer lastTrackingProgress = null;
        /**
         * Pending pause or resume key for ad.tracking; cleared together with lastTrackingProgress
         * after each URL.
         */
        public String lastTrackingEvent = null;
        /**
         * Attributes of the current MediaFile start tag, copied into a candidate when its end tag
         * arrives; 0 when missing or not numeric.
         */
        public int iWidth = 0, iHeight = 0, iBitrate = 0;
        
        /**
         * Candidates grouped under "mp4" and "3gp" and read when MediaFiles closes; the lists are
         * not cleared, so a later MediaFiles block also sees earlier candidates.
         */
        public HashMap<String,ArrayList<VastClipAd>> mediaFileTypeLists = new HashMap<String,ArrayList<VastClipAd>>();
        
        public VastXMLHandler(VastClipAd clipAd) {
            if (clipAd != null) {
                ad = clipAd;
            }
            
            // Doubling happens once per handler, so the caps are 2400 and 1440 for the whole parse
            // on a TV app.
            if(AppConfiguration.getInstance().isTvApp()) {
                maxVideoAdBitrate *= 2;
                maxVideoAdWidth *= 2;
            }
        }
        
        /**
         * The caller checks that the list has at least one element before this is reached.
         */
        private String getFirstMediaUrl(ArrayList<VastClipAd> ads) {
            return ads.get(0).mediaUrl;
        }
        
        /**
         * Returns null only when no candidate has a positive bitrate; a 0 bitrate comes from a
         * missing or unreadable attribute.
         */
        private String getMediaUrlWithBitrate(ArrayList<VastClipAd> ads) {
            String mediaUrl = null;
            int maxBitrate = 0;
            
            for (VastClipAd clipAd : ads) {
                int bitrate = clipAd.bitrate;
                if (bitrate <= 0) {
                    continue;
                }
                
                if (maxBitrate > 0) {
                    // Among positive bitrates, the first one seeds the pick, and a later one
                    // within maxVideoAdBitrate replaces it when higher or when the pick is over
                    // the cap. With a cap of
                    // 1200 and bitrates 800, 1500, 1000 in that order, 1500 is skipped and 1000 is
                    // chosen.
                    if ((bitrate > maxBitrate || maxBitrate > maxVideoAdBitrate) && bitrate <= maxVideoAdBitrate) {
                        maxBitrate = clipAd.bitrate;
                        mediaUrl = clipAd.mediaUrl;
                    } else if (clipAd.bitrate > maxVideoAdBitrate && clipAd.bitrate < maxBitrate) {
                        // Once every positive bitrate so far is over the cap, the smallest one
                        // wins: with a cap of 1200 and bitrates 3000, 2000, 2500 in that order,
                        // 2000 replaces 3000 and 2500 is skipped.
                        maxBitrate = clipAd.bitrate;
                        mediaUrl = clipAd.mediaUrl;
                    }                   
                } else {
                    // The first positive bitrate seeds the pick even when it is over the cap, so
                    // the result is non-null whenever any bitrate is positive.
                    maxBitrate = bitrate;
                    mediaUrl = clipAd.mediaUrl;
                }
            }
             
            return mediaUrl;
        }
        
        /**
         * Applies the bitrate method's rule to width, with a tie-break: at equal width, a higher
         * bitrate below the bitrate cap wins. With caps 720 and 1200 and files 640 at 500, 1280 at
         * 900, then 640 at 900, the 1280 file is skipped and the second 640 file replaces the
         * first, so 640 at 900 is chosen.
         */
        private String getMediaUrlWithWidth(ArrayList<VastClipAd> ads) {
            String mediaUrl = null;
            int maxWidth = 0;
            int maxBitrate = 0;
            
            for (VastClipAd clipAd : ads) {
                int width = clipAd.width;
                if (width <= 0) {
                    continue;
                }
                
                if (maxWidth > 0) {
                    if ((width > maxWidth || maxWidth > maxVideoAdWidth) && width <= maxVideoAdWidth) {
                        maxWidth = clipAd.width;
                        maxBitrate = clipAd.bitrate;
                        mediaUrl = clipAd.mediaUrl;
                    } else if (clipAd.width > maxVideoAdWidth && clipAd.width < maxWidth) {
                        maxWidth = clipAd.width;
                        maxBitrate = clipAd.bitrate;
                        mediaUrl = clipAd.mediaUrl;
                    } else if (maxWidth == clipAd.width && maxBitrate < clipAd.bitrate && clipAd.bitrate < maxVideoAdBitrate) {
                        maxWidth = clipAd.width;
                        maxBitrate = clipAd.bitrate;
                        mediaUrl = clipAd.mediaUrl;
                    }
                } else {
                    maxWidth = width;
                    maxBitrate = clipAd.bitrate;
                    mediaUrl = clipAd.mediaUrl;
                }
            }
            
            return mediaUrl;
        }
        
        /**
         * Both video/3gpp and video/3gp map to MEDIAFILE3GP; a missing type leaves the choice to
         * the URL's extension in endElement, and any other type becomes MEDIAFILEOTHER, which is
         * not collected.
         */
        private void setMediaState(String type) {
            if(type == null) {
                state = State.MEDIAFILE;
            } else if(type.equals("video/mp4")) {
                state = State.MEDIAFILEMP4;
            } else if(type.equals("video/3gpp")) {
                state = State.MEDIAFILE3GP;
            } else if(type.equals("video/3gp")) {
                state = State.MEDIAFILE3GP;
            } else {
                state = State.MEDIAFILEOTHER;
            }
        }

        @Override
        public void characters(char[] ac, int i, int j) throws SAXException {
            // A null array contributes nothing and leaves the buffer as it is.
            if (ac == null) {
                return;
            }
            if (text == null) {
                text = new StringBuffer();
            }
            // SAX may split one text node over several calls, so chunks are appended rather than
            // replaced.
            text.append(ac, i, j);
            if(inFallback) {
                // The whole buffer is checked after each chunk, so the flag is set as soon as the
                // trimmed text equals "true" in any case; until then inFallback stays set.
                if(text.toString().trim().equalsIgnoreCase("true")) {
                    doFallback = true;
                    inFallback = false;
                }
            }
            
        }

        @Override
        public void endDocument() throws SAXException {
            
        }

        @Override
        public void endElement(String s, String localName, String s2)
                throws SAXException {

            // Only elements with text pass through these branches; the MediaFiles check below runs
            // even without text.
            if (text != null) {                
                if ("VASTAdTagURI".equalsIgnoreCase(localName)) {
                	// VASTAdTagURI counts only while the state is WRAPPER, and the URL it sets is
                	// one of the two values getAd accepts.
                	if (state == State.WRAPPER) {
                		ad.setNextRecursionUrl(text.toString().trim());
                		text = null;
                	}
                } else if ("AdTitle".equalsIgnoreCase(localName)) {
                    if (state == State.ADTITLE) {
                        ad.setName(text.toString().trim());
                        text = null;
                    }
                } else if (("Tracking".equalsIgnoreCase(localName) || "ClickThrough".equalsIgnoreCase(localName) || 
                        "Impression".equalsIgnoreCase(localName)) && state == State.TRACKING) {
                    // Reached for Tracking, Impression and also ClickThrough while the state is
                    // TRACKING; because this branch comes first, a ClickThrough in that state is
                    // stored as a tracking URL, not as targetUrl.
                    String trackingUrl = text.toString().trim();
                    text = null;

                    // Each Impression element adds one entry holding its full text.
                    if(inImpression && "Impression".equalsIgnoreCase(localName)) {
                        if(impUrls == null) {
                            impUrls = new ArrayList<String>();
                        }
                        impUrls.add(trackingUrl);
                        inImpression = false;
                    }

                    // An Impression sets progress 0 in startElement, so its URL also goes into
                    // liveTracking under 0: one impression and one start URL give a two-entry list
                    // at key 0.
                    if(lastTrackingProgress != null) {
                        ArrayList<String> list;
                        list = ad.liveTracking.get(lastTrackingProgress);
                        if(list == null) {
                            list = new ArrayList<String>();
                        }
                        list.add(trackingUrl);
                        ad.liveTracking.put(lastTrackingProgress, list);
                    }
                    
                    // Add to pause/resume list if non-null
                    if(lastTrackingEvent != null) {
                        // A replay URL is stored under resume because startElement rewrote the
                        // event name.
                        List<String> list = ad.tracking.get(lastTrackingEvent);
                        if (list == null) {
                            list = new ArrayList<String>();
                        }

                        list.add(trackingUrl);
                        ad.tracking.put(lastTrackingEvent, list);
                    }

                    // Forget tracking context
                    lastTrackingEvent = null;
                    // Clearing both keeps a later Tracking element with an unlisted event from
                    // reusing the previous key.
                    lastTrackingProgress = null;
                } else if("MediaFile".equalsIgnoreCase(localName)) {
                    // Files in state MEDIAFILEOTHER or MEDIAFILES skip this block, so their URLs
                    // are dropped.
                    if(state == State.MEDIAFILE || state == State.MEDIAFILE3GP || state == State.MEDIAFILEMP4) {

                        String mediaUrl = text.toString().trim();
                        text = null;

                        VastClipAd subClipAd = new VastClipAd();
                        subClipAd.width = iWidth;
                        subClipAd.height = iHeight;
                        subClipAd.bitrate = iBitrate;
                        subClipAd.mediaUrl = mediaUrl;
                        
                        // A file without a type counts only by its URL suffix, so "clip.mp4?x=1"
                        // matches neither suffix and is dropped.
                        if ((state == State.MEDIAFILEMP4) || ((state == State.MEDIAFILE) && (mediaUrl.endsWith(".mp4")))) {
                            ArrayList<VastClipAd> list = mediaFileTypeLists.get("mp4");
                            if (list == null) {
                                list = new ArrayList<VastClipAd>();
                            }

                            list.add(subClipAd);
                            mediaFileTypeLists.put("mp4", list);
                        } else if ((state == State.MEDIAFILE3GP) || ((state == State.MEDIAFILE) && (mediaUrl.endsWith(".3gp")))) {
                            ArrayList<VastClipAd> list = mediaFileTypeLists.get("3gp");
                            if (list == null) {
                                list = new ArrayList<VastClipAd>();
                            }

                            list.add(subClipAd);
                            mediaFileTypeLists.put("3gp", list);
                        }
                    }
                } else if("ClickThrough".equalsIgnoreCase(localName)) {
                    // Applies only when ClickThrough started inside VideoClicks; a later
                    // ClickThrough overwrites targetUrl.
                    if(state == State.CLICKTHROUGH) {
                        String url = text.toString().trim();
                        text = null;
                        ad.targetUrl = url;                   
                    }
                } else if("ClickTracking".equalsIgnoreCase(localName)) {
                    if(state == State.CLICKTRACKING) {
                        String url = text.toString().trim();                                            
                        text = null;
                        // Each ClickTracking adds one URL; it can follow ClickThrough because the
                        // state stays CLICKTHROUGH after that element closes.
                        ad.addClickTracking(url);                   
                    }
                }
            }

            // Runs whether or not text was collected, since choosing a URL needs no character
            // data.
            if(("MediaFiles".equalsIgnoreCase(localName))) {
                // Pick from lists mp4, then 3gp
                ArrayList<VastClipAd> list = null;

                // Any mp4 candidate wins over every 3gp one, whatever their sizes.
                if(mediaFileTypeLists.get("mp4") != null) {
                    list = mediaFileTypeLists.get("mp4");
                } else if(mediaFileTypeLists.get("3gp") != null) {
                    list = mediaFileTypeLists.get("3gp");
                }

                if (list != null && list.size() > 0) {
                    if (list.size() == 1) {
                        ad.mediaUrl = list.get(0).mediaUrl;
                    } else {
                        // Width is tried first, then bitrate if no candidate has a positive width,
                        // then the first candidate in document order.
                        String mediaUrl = getMediaUrlWithWidth(list);
                        if (mediaUrl != null) {
                            ad.mediaUrl = mediaUrl;
                        } else {
                            mediaUrl = getMediaUrlWithBitrate(list);
                            if (mediaUrl != null) {
                                ad.mediaUrl = mediaUrl;
                            } else {
                                ad.mediaUrl = getFirstMediaUrl(list);
                            }
                        }
                    }
                }
            }

            // Text is reset after every end tag, including tags whose branch did not use it.
            text = null;
        }

        @Override
        public void error(SAXParseException saxparseexception)
                throws SAXException {
            // getAd returns null once this is set.
            success = false;
        }

        @Override
        public void fatalError(SAXParseException saxparseexception)
                throws SAXException {
            success = false;
        }

        /**
         * 
         * @return a VastClipAd if successful, null if validation fails
         */
        public VastClipAd getAd() {
            // An error reported to this handler rejects the ad.
            if (success == false) {
                return null;
            }
            
            // The ad is kept only when its image URL or its next recursion URL is non-blank; a
            // Wrapper with a VASTAdTagURI passes by the second.
            if((ad.getImageUrl() == null || ad.getImageUrl().trim().length() == 0) &&
                    ((ad.getNextRecursionUrl() == null || ad.getNextRecursionUrl().trim().length() == 0))) {
                return null;
            }
            return ad;
        }
        
        /**
         * Never returns null; with no impressions it returns an empty list.
         */
        public ArrayList<String> getImpressionUrls() {
        	if(impUrls == null) {
        		impUrls = new ArrayList<String>();
        	}
        	return impUrls;
        }
        
        public boolean isFallback() {
            return doFallback;
        }

        @Override
        public void startDocument() throws SAXException {

        }

        @Override
        public void startElement(String s, String localName, String s2,
                Attributes attributes) throws SAXException {

            // Each structural start tag overwrites the single state field; closing tags never
            // restore the earlier value.
            if ("InLine".equalsIgnoreCase(localName)) {
                state = State.CONTENT;
            } else if ("AdTitle".equalsIgnoreCase(localName)) {
                state = State.ADTITLE;
            } else if ("Wrapper".equalsIgnoreCase(localName)) {
                state = State.WRAPPER;
            } else if ("TrackingEvents".equalsIgnoreCase(localName)) {
                state = State.TRACKINGEVENTS;
            } else if ((state == State.TRACKINGEVENTS || state == State.TRACKING)  && "Tracking".equalsIgnoreCase(localName)) {
                state = State.TRACKING;
                String event = attributes.getValue("event");
                if (event != null) {
                    // Lower-casing lets values such as "firstQuartile" match the keys of
                    // progressValue.
                    event = event.trim().toLowerCase();
                    lastTrackingProgress = progressValue.get(event);
                    if (TRACKING_REPLAY.equals(event)) {
                        event = TRACKING_RESUME;
                    }
                    if (TRACKING_PAUSE.equals(event) || TRACKING_RESUME.equals(event)) {
                        lastTrackingEvent = event;
                    }
                }
            } else if ("Creative".equalsIgnoreCase(localName) || "Linear".equalsIgnoreCase(localName)) {
                // "25%" splits to "25" and gives 25, while a time such as "00:00:05" fails to
                // parse and gives 0; both Creative and Linear are read, so the later element with
                // the attribute wins.
                String skipoffset = attributes.getValue("skipoffset");
                if(skipoffset != null) {
                    try {
                        String percentage[] = skipoffset.split("%");
                        ad.skipOffsetPercent = Integer.parseInt(percentage[0]);
                    } catch(Exception ex) {
                        ad.skipOffsetPercent = 0;
                    }
                }
            }else if ("VideoClicks".equalsIgnoreCase(localName)) {
                state = State.VIDEOCLICKS;
            } else if (state == State.VIDEOCLICKS && "ClickThrough".equalsIgnoreCase(localName)) {
                // ClickThrough changes the state only inside VideoClicks.
                state = State.CLICKTHROUGH;
            } else if ((state == State.VIDEOCLICKS || state == State.CLICKTHROUGH)  && "ClickTracking".equalsIgnoreCase(localName)) {
                state = State.CLICKTRACKING;
            } else if("Impression".equalsIgnoreCase(localName)) {
                // Impression reuses TRACKING so that endElement stores its URL like a Tracking
                // URL.
                state = State.TRACKING;
                lastTrackingProgress = 0;
                inImpression = true;
            } else if("MediaFiles".equalsIgnoreCase(localName)) {
                // Until a MediaFile sets a media state, this state collects nothing.
                state = State.MEDIAFILES;
            } else if("MediaFile".equalsIgnoreCase(localName)) {
                // Integer.parseInt throws NumberFormatException on null or non-numeric text, so a
                // missing or bad attribute sets the value to 0.
                String width = attributes.getValue("width");
                try{
                    iWidth = Integer.parseInt(width);
                }catch(NumberFormatException ne){ iWidth = 0; }
                String height = attributes.getValue("height");
                try{
                    iHeight = Integer.parseInt(height);
                }catch(NumberFormatException ne){ iHeight = 0; }
                String bitrate = attributes.getValue("bitrate");
                try{
                    iBitrate = Integer.parseInt(bitrate);
                }catch(NumberFormatException ne){ iBitrate = 0; }

                // In FALLBACK mode, we need to check for the following:
                // <MediaFile delivery="progressive" bitrate="64" width="320" height="240" type="video/3gpp"><![CDATA[...                
                String type = attributes.getValue("type");
                // In FALLBACK content only 320x240 files select a media state. Other sizes reset
                // the state to MEDIAFILES, so they are not collected.
                if(AppInfoController.getContentType().equals("FALLBACK")) {
                    if(iWidth == 320 && iHeight == 240) {
                        setMediaState(type);
                    } else {
                        state = State.MEDIAFILES;
                    }
                } else {
                    setMediaState(type);
                }
            } else if("Fallback".equalsIgnoreCase(localName)) {
                // Only raises the flag; characters decides from the element's text whether
                // doFallback is set.
                inFallback = true;
            }
        }

        /**
         * Warnings are ignored and leave success unchanged.
         */
        @Override
        public void warning(SAXParseException saxparseexception)
                throws SAXException {
        }

    }
}
