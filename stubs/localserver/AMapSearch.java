package localserver;

/*
 * Stand-in for AMap's place-search and input-tip web service (restsdk.amap.com, a cloud that can't
 * be had here), which the served AMap search SDK (PoiSearch, Inputtips) calls:
 *   POST /v3/place/text       keywords [, city]: places whose name or address holds a keyword
 *   POST /v3/place/around     location=lng,lat, radius [, keywords, city]: places within radius, nearest first
 *   POST /v3/assistant/inputtips  keywords [, city]: suggestions whose name or address holds it
 * answered in the service's JSON (status, info, infocode, count, pois / tips), one page of
 * `offset` rows. The places are the small table PLACES below; each search is a real keyword,
 * city and distance match over it. Other paths (the SDKs' compliance and log reports) get
 * {"status":"1"}. build/local-server.sh names the host; LocalServer.registerAll registers this.
 */

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AMapSearch {
    /** id, name, address, lng, lat, province, city, district, citycode, adcode */
    static final String[][] PLACES = {
            {"B000A60DA1", "天安门", "东长安街", "116.397455", "39.909187", "北京市", "北京市", "东城区", "010", "110101"},
            {"B000A7BD6C", "天安门广场", "东长安街", "116.397755", "39.903179", "北京市", "北京市", "东城区", "010", "110101"},
            {"B000A8UIN8", "故宫博物院", "景山前街4号", "116.397026", "39.918058", "北京市", "北京市", "东城区", "010", "110101"},
            {"B000A83M61", "中山公园", "中华路4号", "116.393636", "39.911238", "北京市", "北京市", "东城区", "010", "110101"},
            {"B000A7O1CU", "劳动人民文化宫", "东长安街天安门东侧", "116.400821", "39.910879", "北京市", "北京市", "东城区", "010", "110101"},
            {"B000A84GDN", "国家博物馆", "东长安街16号", "116.401289", "39.905113", "北京市", "北京市", "东城区", "010", "110101"},
            {"B000A7BM4H", "人民大会堂", "西长安街", "116.393208", "39.904986", "北京市", "北京市", "西城区", "010", "110102"},
            {"B000A9PPWT", "王府井步行街", "王府井大街", "116.410882", "39.914207", "北京市", "北京市", "东城区", "010", "110101"},
            {"B000A83C36", "北京站", "毛家湾胡同甲13号", "116.427287", "39.902779", "北京市", "北京市", "东城区", "010", "110101"},
            {"B0FFFAB6J2", "东方明珠广播电视塔", "世纪大道1号", "121.499740", "31.239853", "上海市", "上海市", "浦东新区", "021", "310115"},
            {"B00155LA4E", "外滩", "中山东一路", "121.490317", "31.236579", "上海市", "上海市", "黄浦区", "021", "310101"},
            {"B0FFG2ZUDN", "西湖风景名胜区", "龙井路1号", "120.141206", "30.242868", "浙江省", "杭州市", "西湖区", "0571", "330106"},
    };

    public static void register(LocalServer server) {
        server.route("restsdk.amap.com", "POST", "/", AMapSearch::other);
        server.route("restsdk.amap.com", "POST", "/v3/place/text", ex -> places(ex, false));
        server.route("restsdk.amap.com", "POST", "/v3/place/around", ex -> places(ex, true));
        server.route("restsdk.amap.com", "POST", "/v3/assistant/inputtips", AMapSearch::inputTips);
    }

    private static void other(LocalServer.Exchange ex) throws IOException {
        ex.json(200, "{\"status\":\"1\",\"info\":\"OK\",\"infocode\":\"10000\"}");
    }

    private static void places(LocalServer.Exchange ex, boolean around) throws IOException {
        Map<String, String> p = form(ex);
        double[] center = null;
        double radius = 3000;
        if (around) {
            String[] ll = p.getOrDefault("location", "").split(",");
            if (ll.length != 2) {
                ex.json(200, error("INVALID_PARAMS", "20000"));
                return;
            }
            center = new double[]{Double.parseDouble(ll[0]), Double.parseDouble(ll[1])};
            if (!p.getOrDefault("radius", "").isEmpty()) radius = Double.parseDouble(p.get("radius"));
        }
        List<String[]> found = new ArrayList<>();
        List<Double> distances = new ArrayList<>();
        for (String[] place : PLACES) {
            if (!matches(place, p.get("keywords")) || !inCity(place, p.get("city"))) continue;
            double d = center == null ? -1 : distance(center, place);
            if (center != null && d > radius) continue;
            int at = found.size();
            while (center != null && at > 0 && distances.get(at - 1) > d) at--;
            found.add(at, place);
            distances.add(at, d);
        }
        int size = intParam(p, "offset", 20), page = intParam(p, "page", 1);
        StringBuilder pois = new StringBuilder();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
            String[] s = found.get(i);
            if (pois.length() > 0) pois.append(',');
            pois.append("{\"id\":").append(q(s[0])).append(",\"name\":").append(q(s[1]))
                    .append(",\"type\":\"\",\"typecode\":\"\",\"address\":").append(q(s[2]))
                    .append(",\"location\":").append(q(s[3] + "," + s[4]))
                    .append(",\"distance\":").append(q(distances.get(i) < 0 ? "" : String.valueOf(Math.round(distances.get(i)))))
                    .append(",\"pname\":").append(q(s[5])).append(",\"cityname\":").append(q(s[6]))
                    .append(",\"adname\":").append(q(s[7])).append(",\"citycode\":").append(q(s[8]))
                    .append(",\"adcode\":").append(q(s[9])).append(",\"pcode\":").append(q(s[9].substring(0, 2) + "0000"))
                    .append('}');
        }
        ex.json(200, "{\"status\":\"1\",\"info\":\"OK\",\"infocode\":\"10000\",\"count\":\"" + found.size()
                + "\",\"suggestion\":{\"keywords\":[],\"cities\":[]},\"pois\":[" + pois + "]}");
    }

    private static void inputTips(LocalServer.Exchange ex) throws IOException {
        Map<String, String> p = form(ex);
        String keywords = p.getOrDefault("keywords", "");
        if (keywords.isEmpty()) {
            ex.json(200, error("INVALID_PARAMS", "20000"));
            return;
        }
        StringBuilder tips = new StringBuilder();
        int count = 0;
        for (String[] s : PLACES) {
            if (!matches(s, keywords) || !inCity(s, p.get("city"))) continue;
            if (tips.length() > 0) tips.append(',');
            tips.append("{\"id\":").append(q(s[0])).append(",\"name\":").append(q(s[1]))
                    .append(",\"district\":").append(q(s[5] + s[7])).append(",\"adcode\":").append(q(s[9]))
                    .append(",\"location\":").append(q(s[3] + "," + s[4]))
                    .append(",\"address\":").append(q(s[2])).append(",\"typecode\":\"\"}");
            count++;
        }
        ex.json(200, "{\"status\":\"1\",\"info\":\"OK\",\"infocode\":\"10000\",\"count\":\"" + count + "\",\"tips\":[" + tips + "]}");
    }

    /** No keywords match every place; else one of the |-separated keywords is in the name or address. */
    static boolean matches(String[] place, String keywords) {
        if (keywords == null || keywords.trim().isEmpty()) return true;
        for (String k : keywords.split("\\|")) {
            k = k.trim();
            if (!k.isEmpty() && (place[1].contains(k) || place[2].contains(k))) return true;
        }
        return false;
    }

    /** A city given as a name, city code or adcode limits the places to it. */
    static boolean inCity(String[] place, String city) {
        if (city == null || city.isEmpty()) return true;
        return city.equals(place[8]) || city.equals(place[9]) || place[6].startsWith(city) || place[7].startsWith(city);
    }

    /** Metres between a lng,lat point and a place (haversine). */
    static double distance(double[] lngLat, String[] place) {
        double lat1 = Math.toRadians(lngLat[1]), lat2 = Math.toRadians(Double.parseDouble(place[4]));
        double dLat = lat2 - lat1, dLng = Math.toRadians(Double.parseDouble(place[3]) - lngLat[0]);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static int intParam(Map<String, String> p, String name, int fallback) {
        try {
            return Integer.parseInt(p.get(name));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String error(String info, String infocode) {
        return "{\"status\":\"0\",\"info\":\"" + info + "\",\"infocode\":\"" + infocode + "\"}";
    }

    /** The form body's parameters, with the query's. */
    private static Map<String, String> form(LocalServer.Exchange ex) {
        Map<String, String> map = new LinkedHashMap<>(ex.queryParams());
        String body = ex.bodyText();
        for (String pair : body.isEmpty() ? new String[0] : body.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String q(String s) {
        return LocalServer.quote(s);
    }
}
