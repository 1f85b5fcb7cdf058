package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stands in for the app's own servers (registration, playlist, catalog, flipper, ads, e-mail
 * accounts, EPG, privacy, Wi-Fi partner, survey): the data files under stubs/server/data and the accounts
 * and bookings that requests create. Every answer is worked out from the request and that state.
 */
final class Content {
    static final String MEDIA_HTTP = "http://img.cdn.example/media/";
    static final String MEDIA_HTTPS = "https://img.cdn.example/media/";
    static final String AD_HOST = "https://ad.streamhub.example/";
    /** The app XORs the client key with this to get the key that unwraps a clip key (InputStreamCipher). */
    static final String KEY_MASK = "5811383e6d6a72292014a5641386c13dadabef5735e21355";

    static final class CatalogSlot {
        String id, title, description, logo, preview, type, provider, color;
        int order;
        boolean noAds;
    }

    static final class Clip {
        String slot, id, title, file, description;
        int seconds;
        boolean encrypted;
    }

    static final class Campaign {
        String id, token, title, media, click, keywords;
        boolean preroll, midroll, banner;
        /** The entry type of a zipped display ad (media = its zip), else null. */
        String zip;
        int prio;
    }

    static final class User {
        String pid, ticket, clientKey, cid, mandant, platform, device, group, promocode, adId, appboyId;
        final Map<String, String> booked = new LinkedHashMap<String, String>();
        final List<String> tracking = new ArrayList<String>();
    }

    static final class Account {
        String email, salt, hash, pid;
        int no;
    }

    final File dir;
    final byte[] catalogXml;
    final String catalogRev;
    final Map<String, CatalogSlot> slots = new LinkedHashMap<String, CatalogSlot>();
    final List<String> featured = new ArrayList<String>();
    final Map<String, List<Clip>> clips = new LinkedHashMap<String, List<Clip>>();
    final Map<String, Campaign> campaigns = new LinkedHashMap<String, Campaign>();
    final List<String[]> epg = new ArrayList<String[]>();

    final SecureRandom random = new SecureRandom();
    final Map<String, byte[]> clipKeys = new HashMap<String, byte[]>();
    final Map<String, String> pendingRegistrations = new HashMap<String, String>();
    final Map<String, User> users = new LinkedHashMap<String, User>();
    final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    long nextPid;

    /** Set by Backend.setWifiPartner: the partner group and the slots its cache host holds; null when off. */
    String partnerGroup;
    List<String> partnerSlots = new ArrayList<String>();
    /** Set by Backend.setNuggadCalls: the playlist's nuggadcalls2 switch, on by default. */
    boolean nuggadCalls = true;

    Content(File dir) throws Exception {
        this.dir = dir;
        catalogXml = Files.readAllBytes(new File(dir, "client_catalog.xml").toPath());
        catalogRev = hex(MessageDigest.getInstance("SHA-1").digest(catalogXml)).substring(0, 10);
        readCatalog();
        for (String[] f : rows("clips.txt", 7)) {
            Clip c = new Clip();
            c.slot = f[0]; c.id = f[1]; c.title = f[2]; c.seconds = Integer.parseInt(f[3]);
            c.file = f[4]; c.encrypted = "enc".equals(f[5]); c.description = f[6];
            if (!clips.containsKey(c.slot)) clips.put(c.slot, new ArrayList<Clip>());
            clips.get(c.slot).add(c);
            if (c.encrypted) {
                byte[] key = new byte[24];
                random.nextBytes(key);
                clipKeys.put(c.file, key);
            }
        }
        for (String[] f : rows("campaigns.txt", 8)) {
            Campaign c = new Campaign();
            c.id = f[0]; c.token = f[1]; c.title = f[2];
            c.preroll = f[3].contains("preroll"); c.midroll = f[3].contains("midroll"); c.banner = f[3].contains("banner");
            c.zip = f[3].contains("overlay") ? "VideoOverlay" : f[3].contains("sponsorship") ? "AppSponsorship" : null;
            c.prio = Integer.parseInt(f[4]); c.media = f[5]; c.click = f[6]; c.keywords = f[7];
            campaigns.put(c.id, c);
        }
        epg.addAll(rows("epg.txt", 7));
        nextPid = 10000000L + random.nextInt(40000000);
    }

    private List<String[]> rows(String name, int fields) throws IOException {
        List<String[]> result = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            if (f.length != fields) throw new IOException(name + ": bad line " + line);
            result.add(f);
        }
        return result;
    }

    private void readCatalog() throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(catalogXml));
        NodeList list = doc.getElementsByTagName("s");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            CatalogSlot s = new CatalogSlot();
            s.id = text(e, "id"); s.title = text(e, "ti"); s.description = text(e, "de");
            s.logo = text(e, "lu"); s.preview = text(e, "pub"); s.type = text(e, "ty");
            s.provider = text(e, "po"); s.color = text(e, "co");
            s.order = Integer.parseInt(text(e, "pi"));
            s.noAds = "true".equals(text(e, "nad"));
            slots.put(s.id, s);
        }
        NodeList channels = doc.getElementsByTagName("c");
        for (int i = 0; i < channels.getLength(); i++) {
            for (String id : text((Element) channels.item(i), "fsis").split(",")) {
                if (slots.containsKey(id.trim()) && !featured.contains(id.trim())) featured.add(id.trim());
            }
        }
    }

    private static String text(Element e, String tag) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tag.equals(n.getNodeName())) return n.getTextContent();
        }
        return "";
    }

    // ---------------------------------------------------------------- registration

    /** userregnophone: a new one-time token for the device, or "0" when a required parameter is missing. */
    synchronized String register(Map<String, String> q) {
        if (blank(q.get("platform")) || blank(q.get("mandant")) || blank(q.get("cversion"))) return "0";
        String token = token(16);
        String group = q.containsKey("utm_content") ? q.get("utm_content") : q.get("gid");
        pendingRegistrations.put(token, q.get("mandant") + "|" + q.get("platform") + "|" + q.get("devicename")
                + "|" + (group == null ? "" : group) + "|" + (q.get("promocode") == null ? "" : q.get("promocode")));
        return token;
    }

    /** useractnophone: turns an unused token into a user, answering "pid,ticket"; anything else is refused. */
    synchronized String activate(Map<String, String> q) {
        String reg = pendingRegistrations.remove(q.get("authtoken"));
        if (reg == null) return "error: unknown token";
        String[] f = reg.split("\\|", -1);
        User u = new User();
        u.pid = String.valueOf(nextPid++);
        u.ticket = token(8);
        u.clientKey = token(24);
        u.mandant = f[0]; u.platform = f[1]; u.device = f[2]; u.group = f[3]; u.promocode = f[4];
        users.put(u.pid, u);
        return u.pid + "," + u.ticket;
    }

    synchronized User user(String pid) {
        return pid == null ? null : users.get(pid);
    }

    /** getnewcid: a new client id for a known pid (XML read by UserRegistration.parseCID). */
    synchronized String cid(Map<String, String> q) {
        User u = user(q.get("pid"));
        if (u == null) return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><error>0</error></result>";
        u.cid = "C" + token(6);
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><cid>" + u.cid + "</cid></result>";
    }

    /** putadid: stores the advertising ids of a known pid. */
    synchronized String adId(Map<String, String> q) {
        User u = user(q.get("pid"));
        JsonObject o = new JsonObject();
        if (u == null) {
            o.addProperty("state", "error");
            o.addProperty("reason", "unknown pid");
        } else {
            u.adId = q.get("adid");
            u.appboyId = q.get("appboy");
            o.addProperty("state", "success");
        }
        return o.toString();
    }

    // ---------------------------------------------------------------- playlist

    /** playlist6: applies ADDSLOT/DELSLOT to the pid's bookings and lists the booked slots (PlaylistParser2). */
    synchronized String playlist(Map<String, String> f, List<String> tracking) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<playlist>\n");
        User u = user(f.get("PID"));
        int error = u == null ? 2 : blank(f.get("VERSION")) ? 4 : blank(f.get("PLATFORM")) ? 5 : 0;
        if (error != 0) {
            return x.append("<errorcode>").append(error).append("</errorcode>\n</playlist>\n").toString();
        }
        u.tracking.addAll(tracking);
        for (String id : list(f.get("DELSLOT"))) u.booked.remove(id);
        for (String item : list(f.get("ADDSLOT"))) {
            int colon = item.indexOf(':');
            String id = colon < 0 ? item : item.substring(0, colon);
            if (slots.containsKey(id)) u.booked.put(id, colon < 0 ? "favorite" : item.substring(colon + 1));
        }
        Set<String> order = new LinkedHashSet<String>();
        for (String id : list(f.get("SLOTORDER"))) if (u.booked.containsKey(id)) order.add(id);
        order.addAll(u.booked.keySet());
        List<String> cachedSlots = list(f.get("CACHEDSLOTS"));
        for (String id : cachedSlots) if (slots.containsKey(id)) order.add(id);
        boolean midroll = "true".equals(f.get("MIDROLL"));
        boolean openVast = f.containsKey("EXTCAMPAIGN_TYPES") && list(f.get("EXTCAMPAIGN_TYPES")).contains("OpenVast");

        x.append(el("ticket", u.ticket)).append(el("date", new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date())));
        x.append(el("scheduleinterval", "21600")).append(el("globaladvminfreq", "300"));
        x.append(el("esrecommendation", "true")).append(el("ams_to", "4")).append(el("nuggadcalls2", "" + nuggadCalls));
        x.append("<entries>\n");
        if ("true".equals(f.get("CATALOG"))) {
            String lang = lang(f.get("LANG"));
            x.append("<entry>").append(el("localurl", "catalog/" + catalogName(lang))).append(el("type", "Catalog"))
                    .append(el("url", catalogUrl(u.mandant, lang))).append("</entry>\n");
        }
        for (String id : order) {
            CatalogSlot s = slots.get(id);
            x.append("<entry>").append(el("localurl", "p/" + id + ".png")).append(el("type", "Preview"))
                    .append(el("url", MEDIA_HTTP + "resources/" + s.preview))
                    .append(el("size", "" + new File(dir, "media/resources/" + s.preview).length())).append("</entry>\n");
            for (Clip c : clips(id)) {
                x.append("<entry>").append(el("localurl", "t/" + c.id + ".png")).append(el("type", "Preview"))
                        .append(el("url", MEDIA_HTTP + "resources/" + s.preview)).append("</entry>\n");
                x.append("<entry>").append(el("localurl", localUrl(c))).append(el("type", "a".equals(s.type) ? "Audio" : "Clip"))
                        .append(el("id", c.id)).append(el("url", MEDIA_HTTP + (c.encrypted ? "enc/" : "") + c.file))
                        .append(el("title", c.title)).append(el("description", c.description))
                        .append(el("length", "" + c.seconds)).append(el("size", "" + new File(dir, "media/" + c.file).length()))
                        .append(el("thumbref", "t/" + c.id + ".png"));
                if (c.encrypted) x.append(el("cmethod", "DESEDE-CTR-A")).append(el("ckey", wrappedKey(u, c)));
                x.append("</entry>\n");
            }
        }
        List<Campaign> shown = new ArrayList<Campaign>();
        for (Campaign c : campaigns.values()) {
            if (openVast && (c.preroll || (midroll && c.midroll))) shown.add(c);
        }
        for (Campaign c : shown) {
            String vast = AD_HOST + "vast/wrapper?campaign={campaignid}&kw={keywords}&r={random}&dt={devicetypelong}&av={appversion}&ts={timestamp}"
                    + (list(f.get("EXTCAMPAIGN_URLPARS")).contains("nuggad_v2") ? "&nuggad={nuggad_v2}" : "");
            x.append("<entry>").append(el("localurl", "a/" + c.id + ".vast")).append(el("type", "OpenVast"))
                    .append(el("adid", c.token)).append(el("adkeywords", c.keywords)).append(el("metaurl", vast))
                    .append(el("prefetch_metaurl", vast + "&prefetch=1")).append(el("offlineurl", vast + "&offline=1"))
                    .append(el("skipoffsetsec", "5")).append("</entry>\n");
        }
        for (Campaign c : campaigns.values()) {
            if (c.zip != null) x.append("<entry>").append(el("localurl", "a/" + c.id + ".zip")).append(el("type", c.zip))
                    .append(el("url", MEDIA_HTTP + c.media)).append("</entry>\n");
        }
        x.append("</entries>\n<pdef>\n<slots>\n");
        for (String id : order) {
            CatalogSlot s = slots.get(id);
            x.append("<slot>").append(el("id", id)).append(el("name", s.title)).append(el("description", s.description))
                    .append(el("booked", "" + u.booked.containsKey(id))).append(el("trusted", "true"))
                    .append(el("content_type", "a".equals(s.type) ? "AUDIO" : "VIDEO"))
                    .append(el("previewref", "p/" + id + ".png")).append(el("color", s.color))
                    .append(el("cached", "" + cachedSlots.contains(id)))
                    .append(u.booked.containsKey(id) ? el("profilestate", u.booked.get(id)) : "")
                    .append(el("maxclips", "" + clips(id).size())).append(el("no_adv", "" + s.noAds));
            for (Clip c : clips(id)) x.append(el("clipref", localUrl(c)));
            x.append("</slot>\n");
        }
        x.append("</slots>\n<cdefs>\n");
        for (Campaign c : shown) {
            x.append("<cdef>").append(el("id", c.id)).append(el("link", c.click)).append(el("entryref", "a/" + c.id + ".vast"))
                    .append(el("preroll", "" + c.preroll)).append(el("midroll", "" + (midroll && c.midroll)))
                    .append(el("wlan", "true")).append(el("umts", "true")).append(el("offline", "false"))
                    .append(el("validHours", "all")).append(el("tracking_lifetime", "24"));
            for (String id : order) if (!slots.get(id).noAds) x.append(el("slotid", id));
            x.append("</cdef>\n");
        }
        for (Campaign c : campaigns.values()) {
            if (!c.banner && c.zip == null) continue;
            x.append("<cdef>").append(el("id", c.id)).append(el("link", c.click))
                    .append(c.banner ? el("mopub_adunit", c.token) + el("mopub_location", c.keywords) : el("entryref", "a/" + c.id + ".zip"))
                    .append(el("wlan", "true")).append(el("umts", "true")).append(el("validHours", "all"));
            // an app sponsorship is app-wide: the app hides every slot listed in its cdef (AppInfoController.isAppSponsorship)
            if (!"AppSponsorship".equals(c.zip)) for (String id : order) if (!slots.get(id).noAds) x.append(el("slotid", id));
            x.append("</cdef>\n");
        }
        return x.append("</cdefs>\n</pdef>\n</playlist>\n").toString();
    }

    List<Clip> clips(String slot) {
        return clips.containsKey(slot) ? clips.get(slot) : Collections.<Clip>emptyList();
    }

    private static String localUrl(Clip c) {
        return "c/c_" + c.id + "s" + c.slot + c.file.substring(c.file.lastIndexOf('.'));
    }

    /** The clip key wrapped for this user: DESede-ECB under (client key XOR mask), as InputStreamCipher unwraps it. */
    private String wrappedKey(User u, Clip c) {
        try {
            byte[] kek = unhex(u.clientKey), mask = unhex(KEY_MASK);
            for (int i = 0; i < kek.length; i++) kek[i] ^= mask[i];
            Cipher ecb = Cipher.getInstance("DESede/ECB/NoPadding");
            ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kek, "DESede"));
            return hex(ecb.doFinal(clipKeys.get(c.file)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The media file encrypted DESede-CTR with the counter InputStreamCipher starts at (8e12399c, block 1). */
    byte[] encrypted(String file, byte[] plain) throws Exception {
        byte[] key = clipKeys.get(file);
        if (key == null) return null;
        Cipher ctr = Cipher.getInstance("DESede/CTR/NoPadding");
        ctr.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DESede"),
                new IvParameterSpec(new byte[]{(byte) 0x8e, 0x12, 0x39, (byte) 0x9c, 0, 0, 0, 1}));
        return ctr.doFinal(plain);
    }

    // ---------------------------------------------------------------- catalog, flipper, recommendations

    static String lang(String lang) {
        return blank(lang) ? "DE" : lang.trim().toUpperCase(Locale.ROOT);
    }

    String catalogName(String lang) {
        return "client_catalog.xml." + lang.toLowerCase(Locale.ROOT) + "_" + catalogRev + ".zip";
    }

    String catalogUrl(String mandant, String lang) {
        return MEDIA_HTTPS + "catalog/" + mandant + "/" + catalogRev + "/" + catalogName(lang);
    }

    /** getcat: {"catalog": url} of the current catalog zip for the mandant and language asked for. */
    String catalogJson(Map<String, String> q) {
        if (blank(q.get("mandant")) || blank(q.get("platform"))) return null;
        JsonObject o = new JsonObject();
        o.addProperty("catalog", catalogUrl(q.get("mandant"), lang(q.get("lang"))));
        return o.toString();
    }

    /** The zip behind a catalog url, made now from client_catalog.xml; null for another revision or name. */
    byte[] catalogZip(String rev, String name) throws IOException {
        if (!catalogRev.equals(rev) || !name.startsWith("client_catalog.xml.") || !name.equals(catalogName(name.substring(19, 21)))) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("client_catalog.xml"));
        zip.write(catalogXml);
        zip.closeEntry();
        zip.close();
        return out.toByteArray();
    }

    /** Catalog slots the pid has not booked, featured ones first. */
    private synchronized List<CatalogSlot> unbooked(User u) {
        List<CatalogSlot> result = new ArrayList<CatalogSlot>();
        for (String id : featured) if (!u.booked.containsKey(id)) result.add(slots.get(id));
        List<CatalogSlot> rest = new ArrayList<CatalogSlot>();
        for (CatalogSlot s : slots.values()) if (!u.booked.containsKey(s.id) && !result.contains(s)) rest.add(s);
        Collections.sort(rest, new Comparator<CatalogSlot>() {
            public int compare(CatalogSlot a, CatalogSlot b) {
                return a.order - b.order;
            }
        });
        result.addAll(rest);
        return result;
    }

    /** flipper: booking slides of slots the pid has not booked, as FlipperDataParser reads them. */
    String flipper(Map<String, String> q) {
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<flipper>\n");
        User u = user(q.get("pid"));
        if (u == null) return x.append("<error>").append(el("code", "2")).append(el("text", "unknown pid")).append("</error>\n</flipper>\n").toString();
        List<CatalogSlot> list = unbooked(u);
        String max = q.get("max");
        if (max != null && max.matches("\\d+")) list = list.subList(0, Math.min(list.size(), Integer.parseInt(max)));
        StringBuilder seq = new StringBuilder();
        for (CatalogSlot s : list) {
            x.append("<slide>").append(el("type", "slot")).append(el("id", s.id)).append(el("title", s.title))
                    .append(el("description", s.description))
                    .append(el("img_url", MEDIA_HTTPS + "resources/" + (q.containsKey("bigimages") ? s.preview : s.logo)))
                    .append("</slide>\n");
            seq.append(s.id).append(',');
        }
        return x.append(el("slidesequence", seq.toString())).append("</flipper>\n").toString();
    }

    /** esclips: clips of slots the pid has not booked (RecommendationHelper's JSON array). */
    String recommendations(Map<String, String> q) {
        JsonArray a = new JsonArray();
        User u = user(q.get("pid"));
        if (u != null) {
            for (CatalogSlot s : unbooked(u)) {
                for (Clip c : clips(s.id)) {
                    if (a.size() >= 10) break;
                    JsonObject o = new JsonObject();
                    o.addProperty("clip_id", Integer.parseInt(c.id));
                    o.addProperty("clip_title", c.title);
                    o.addProperty("clip_preview", MEDIA_HTTPS + "resources/" + s.preview);
                    o.addProperty("slot_id", Integer.parseInt(s.id));
                    o.addProperty("slot_title", s.title);
                    o.addProperty("slot_preview", MEDIA_HTTPS + "resources/" + s.preview);
                    a.add(o);
                }
            }
        }
        return a.toString();
    }

    // ---------------------------------------------------------------- ads

    /** adsorder: the asked campaign ids this server knows for the placement, highest priority first. */
    String adsOrder(String body) {
        JsonObject req = new JsonParser().parse(body).getAsJsonObject();
        boolean midroll = req.has("midroll") && req.get("midroll").getAsBoolean();
        List<Campaign> list = new ArrayList<Campaign>();
        if (req.has("cids")) {
            for (JsonElement e : req.getAsJsonArray("cids")) {
                Campaign c = campaigns.get(e.getAsString());
                if (c != null && (midroll ? c.midroll : c.preroll) && !list.contains(c)) list.add(c);
            }
        }
        Collections.sort(list, new Comparator<Campaign>() {
            public int compare(Campaign a, Campaign b) {
                return b.prio - a.prio;
            }
        });
        JsonArray ids = new JsonArray();
        for (Campaign c : list) ids.add(Integer.parseInt(c.id));
        JsonObject o = new JsonObject();
        o.add("cids", ids);
        return o.toString();
    }

    /** VAST 2 for a campaign token: a wrapper pointing at the inline ad, or the inline ad itself; empty when unknown. */
    String vast(boolean wrapper, Map<String, String> q) {
        Campaign c = null;
        for (Campaign k : campaigns.values()) if (k.token.equals(q.get("campaign"))) c = k;
        StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<VAST version=\"2.0\">");
        if (c == null) return x.append("</VAST>\n").toString();
        String track = AD_HOST + "vt/" + c.id + "/";
        x.append("<Ad id=\"").append(c.id).append("\">");
        if (wrapper) {
            String next = AD_HOST + "vast/inline?campaign=" + c.token + (q.containsKey("r") ? "&r=" + q.get("r") : "")
                    + (q.containsKey("offline") ? "&offline=1" : "");
            x.append("<Wrapper><AdSystem>backend</AdSystem>").append(el("VASTAdTagURI", next))
                    .append(el("Impression", track + "wrapper-impression")).append("</Wrapper>");
        } else {
            x.append("<InLine><AdSystem>backend</AdSystem>").append(el("AdTitle", c.title))
                    .append(el("Impression", track + "impression"))
                    .append("<Creatives><Creative><Linear skipoffset=\"20%\"><Duration>00:00:10</Duration><TrackingEvents>");
            for (String ev : new String[]{"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "resume"}) {
                x.append("<Tracking event=\"").append(ev).append("\">").append(esc(track + ev)).append("</Tracking>");
            }
            x.append("</TrackingEvents><VideoClicks>").append(el("ClickThrough", c.click))
                    .append(el("ClickTracking", track + "click")).append("</VideoClicks><MediaFiles>")
                    .append("<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"640\" height=\"360\" bitrate=\"800\">")
                    .append(esc(MEDIA_HTTP + c.media)).append("</MediaFile>");
            String low = c.media.replaceFirst("(\\.[^.]+)$", "_low$1");
            if (new File(dir, "media/" + low).isFile()) {
                x.append("<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"320\" height=\"240\" bitrate=\"300\">")
                        .append(esc(MEDIA_HTTP + low)).append("</MediaFile>");
            }
            x.append("</MediaFiles></Linear></Creative></Creatives></InLine>");
        }
        return x.append("</Ad></VAST>\n").toString();
    }

    /** A zip of the files in a directory (a zipped display ad served from its unpacked files). */
    static byte[] zip(File dir) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File f : files) {
            zip.putNextEntry(new ZipEntry(f.getName()));
            zip.write(Files.readAllBytes(f.toPath()));
            zip.closeEntry();
        }
        zip.close();
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- e-mail accounts

    /** emlogin: code 0 and a sign-in token, 2 for an unknown address, 3 for a wrong password. */
    synchronized String emailLogin(Map<String, String> q) {
        Account a = accounts.get(lower(q.get("email")));
        if (a == null) return code(2, null);
        if (!a.hash.equals(hash(a.salt, q.get("pwd")))) return code(3, null);
        return code(0, signInToken(a));
    }

    /** A user with a new pid, as an account registered without a device pid gets one. */
    private User newUser(String mandant, String platform) {
        User u = new User();
        u.pid = String.valueOf(nextPid++);
        u.ticket = token(8);
        u.clientKey = token(24);
        u.mandant = mandant; u.platform = platform;
        users.put(u.pid, u);
        return u;
    }

    /** emreg (no pid) and emchange (with pid): 0 and a token, 1 address taken, 4 unknown pid, 5 password too short, 50 address not allowed. */
    synchronized String emailRegister(Map<String, String> q, boolean change) {
        String email = lower(change ? q.get("newemail") : q.get("email"));
        String pwd = q.get("pwd");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return code(50, null);
        if (pwd == null || pwd.length() < 6) return code(5, null);
        Account a = null;
        if (change) {
            if (user(q.get("pid")) == null) return code(4, null);
            for (Account k : accounts.values()) if (q.get("pid").equals(k.pid)) a = k;
        }
        Account taken = accounts.get(email);
        if (taken != null && taken != a) return code(1, null);
        if (a == null) {
            a = new Account();
            a.no = accounts.size() + 1;
            a.pid = change ? q.get("pid") : newUser(q.get("mandant"), q.get("platform")).pid;
        } else {
            accounts.remove(a.email);
        }
        a.email = email;
        a.salt = token(8);
        a.hash = hash(a.salt, pwd);
        accounts.put(email, a);
        return code(0, signInToken(a));
    }

    private static String code(int code, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        if (token != null) o.addProperty("token", token);
        return o.toString();
    }

    /** An unsigned JWT-shaped custom token whose payload names the account: uid (its pid, which the app signs in as), email. */
    private static String signInToken(Account a) {
        JsonObject body = new JsonObject();
        body.addProperty("uid", a.pid);
        body.addProperty("email", a.email);
        if (a.pid != null) body.addProperty("pid", a.pid);
        body.addProperty("iat", System.currentTimeMillis() / 1000);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(body.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private static String hash(String salt, String pwd) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest((salt + ":" + pwd).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- EPG, privacy, Wi-Fi partner

    /** The EPG's version: the day and the schedule, so it changes daily and with the data. */
    synchronized String epgTimestamp() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date()) + "-" + Integer.toHexString(Arrays.deepHashCode(epg.toArray()));
    }

    /** EpgEnvelope JSON: the weekly schedule of epg.txt laid over the days from a week ago to two weeks ahead. */
    synchronized String epgJson() {
        String[] wdays = {"So", "Mo", "Di", "Mi", "Do", "Fr", "Sa"};
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0); day.set(Calendar.MINUTE, 0); day.set(Calendar.SECOND, 0); day.set(Calendar.MILLISECOND, 0);
        JsonObject env = new JsonObject();
        env.addProperty("timestamp", day.getTimeInMillis() / 1000);
        env.addProperty("type", "epg");
        env.addProperty("version", 1);
        JsonArray days = new JsonArray();
        day.add(Calendar.DAY_OF_YEAR, -7);
        for (int i = 0; i < 22; i++, day.add(Calendar.DAY_OF_YEAR, 1)) {
            int dow = day.get(Calendar.DAY_OF_WEEK);
            String weekday = "" + (dow == Calendar.SUNDAY ? 7 : dow - 1);
            JsonObject d = new JsonObject();
            d.addProperty("date", new SimpleDateFormat("dd.MM.yyyy").format(day.getTime()));
            d.addProperty("isodate", new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()));
            d.addProperty("wday", wdays[dow - 1]);
            JsonArray shows = new JsonArray();
            int n = 0;
            for (String[] r : epg) {
                if (!"*".equals(r[0]) && !Arrays.asList(r[0].split(",")).contains(weekday)) continue;
                JsonObject s = new JsonObject();
                s.addProperty("id", new SimpleDateFormat("yyyyMMdd").format(day.getTime()) + "-" + (++n));
                s.addProperty("start", r[1]);
                s.addProperty("stop", r[2]);
                s.addProperty("title", r[3]);
                s.addProperty("description", r[4]);
                s.addProperty("season", r[5]);
                s.addProperty("episode", r[6]);
                s.addProperty("episodetitle", "");
                s.addProperty("preview", "");
                shows.add(s);
            }
            d.add("shows", shows);
            days.add(d);
        }
        env.add("epg", days);
        return env.toString();
    }

    /** privacy_android.json of a mandant, from privacy_MANDANT.json; null when the mandant has none. */
    byte[] privacy(String mandant) throws IOException {
        File f = new File(dir, "privacy_" + mandant + ".json");
        return mandant.matches("[A-Za-z0-9_-]+") && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    /** status.json of the partner cache host (StatusResponse): the slots it holds and their clip ids; null when off. */
    synchronized String partnerStatus() {
        if (partnerGroup == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("version", 1);
        StringBuilder ids = new StringBuilder();
        JsonObject cached = new JsonObject();
        for (String slot : partnerSlots) {
            if (!slots.containsKey(slot)) continue;
            ids.append(ids.length() == 0 ? "" : ",").append(slot);
            JsonArray clipIds = new JsonArray();
            for (Clip c : clips(slot)) clipIds.add(c.id);
            cached.add(slot, clipIds);
        }
        o.addProperty("availableSlotIds", ids.toString());
        o.addProperty("group", partnerGroup);
        o.add("cachedClips", cached);
        return o.toString();
    }

    // ---------------------------------------------------------------- survey server (survey.samplevendor.example)

    static final class Participant {
        String id, app, sample, invitation;
        boolean answered, optedOut;
    }

    final Map<String, Participant> participants = new LinkedHashMap<String, Participant>();
    final List<Map<String, String>> measurePoints = new ArrayList<Map<String, String>>();

    /**
     * POST /api/survey: a participant unknown for the app identifier gets a new id and one invitation,
     * offered with its survey until answered; an opted-out participant is blocked. Null without an app.
     */
    synchronized String survey(Map<String, String> f) {
        String app = f.get("appIdentifier");
        if (blank(app)) return null;
        Participant p = participants.get(f.get("participantIdentifier"));
        if (p == null || !p.app.equals(app)) {
            p = new Participant();
            p.id = token(8);
            p.app = app;
            p.sample = app + "-" + new SimpleDateFormat("yyyyMM").format(new Date());
            p.invitation = token(6);
            participants.put(p.id, p);
        }
        JsonObject o = new JsonObject();
        if (p.optedOut) {
            o.addProperty("blocked", true);
            return o.toString();
        }
        o.addProperty("participantIdentifier", p.id);
        o.addProperty("sampleIdentifier", p.sample);
        o.addProperty("surveyInvitationId", p.invitation);
        if (!p.answered) {
            JsonObject s = new JsonObject();
            s.addProperty("url", "https://survey.samplevendor.example/s/" + p.invitation);
            s.addProperty("title", "Survey " + app);
            s.addProperty("description", "A few questions about " + app + " on your " + f.get("deviceModel") + ".");
            s.addProperty("token", token(4));
            s.addProperty("footer", "Library " + f.get("libraryVersion"));
            s.addProperty("surveyName", app);
            s.addProperty("locale", f.get("language"));
            o.add("survey", s);
        }
        return o.toString();
    }

    /** POST /api/measurepoint: records an event of a known participant; an answer ends its invitation, OPT_OUT blocks it. */
    synchronized String measurePoint(Map<String, String> f) {
        Participant p = participants.get(f.get("participantIdentifier"));
        String type = f.get("measureEventType");
        if (p == null || blank(type)) return null;
        measurePoints.add(new LinkedHashMap<String, String>(f));
        if (!"SHOW".equals(type)) p.answered = true;
        if ("OPT_OUT".equals(type)) p.optedOut = true;
        return "{}";
    }

    // ---------------------------------------------------------------- helpers

    static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String lower(String s) {
        return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
    }

    static List<String> list(String csv) {
        List<String> result = new ArrayList<String>();
        if (csv != null) for (String s : csv.split(",")) if (!s.trim().isEmpty()) result.add(s.trim());
        return result;
    }

    String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return hex(b);
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    static String el(String tag, String value) {
        return "<" + tag + ">" + esc(value == null ? "" : value) + "</" + tag + ">";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
