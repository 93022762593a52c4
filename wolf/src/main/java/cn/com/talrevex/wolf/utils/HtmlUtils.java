/*
 * Sanitizes user HTML against a fixed OWASP whitelist, and cleans JSON text by walking it
 * recursively and sanitizing every string value. Both public entry points first replace a set of
 * full-width punctuation marks with ASCII ones. The JSON walk builds new arrays and objects rather
 * than editing the parsed ones, and it sends each string element or value through cleanXss. So
 * preprocess runs again on each string, which changes nothing the second time. Keys and non-string
 * scalars are copied unchanged.
 */
package cn.com.talrevex.wolf.utils;

import com.alibaba.dubbo.common.utils.StringUtils;

import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringEscapeUtils;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;

/**
 * 处理Html相关的安全操作
 */
public class HtmlUtils {

    /**
     * Any element not listed, such as script, is removed, and any attribute not allowed for its
     * element is dropped. For example, class survives on span but not on h1 or img.
     * allowStandardUrlProtocols limits URL values to the library's standard protocols.
     */
    private static PolicyFactory policyBuilder = new HtmlPolicyBuilder()
            // 图片 
            .allowAttributes("src", "title").onElements("img")
            // 链接 
            .allowAttributes("href").onElements("a")
            // 通用
            .allowAttributes("class", "id", "style").onElements("span").allowStandardUrlProtocols()
            // 通用 
            .allowElements(
                           // 链接 
                           "a",
                           // 文本
                           "label",
                           // 标题 
                           "h1", "h2", "h3", "h4", "h5", "h6",
                           // 内容 
                           "p", "i", "b", "u", "strong", "em", "sub", "sup", "strike", "center", "blockquote", "hr",
                           "br", "font", "span", "div",
                           // 图片 
                           "img",
                           // 列表 
                           "ul", "ol", "li", "dd", "dt", "dl",
                           // 表格
                           "tbody", "thead", "tfoot", "table", "td", "th", "tr", "colgroup", "col", "fieldset",
                           "legend",
                           "samp", "cite", "pre", "code", "big", "small")
            .toFactory();

    /**
     * 对html进行清洗过滤，允许一定格式的 html 代码
     */
    public static String cleanXss(String htmlString) {
        // Blank input, including null, is returned as given without sanitizing.
        if (StringUtils.isBlank(htmlString)) {
            return htmlString;
        }
        // 预处理，将中文标点替换为英文标点
        htmlString = preprocess(htmlString);
        return policyBuilder.sanitize(htmlString);
    }

    /**
     * 把经常乱输入的中文标点换成英文，然后再做过滤
     */
    @Deprecated
    private static String preprocess(String htmlString) {
        // Each replacement is independent and touches only exact full-width characters, so "（备注）"
        // becomes "(备注)". The calls can run in any order.
        htmlString = org.apache.commons.lang.StringUtils.replace(htmlString, "？", "?");
        htmlString = org.apache.commons.lang.StringUtils.replace(htmlString, "！", "!");
        htmlString = org.apache.commons.lang.StringUtils.replace(htmlString, "，", ",");
        htmlString = org.apache.commons.lang.StringUtils.replace(htmlString, "；", ";");
        htmlString = org.apache.commons.lang.StringUtils.replace(htmlString, "（", "(");
        htmlString = org.apache.commons.lang.StringUtils.replace(htmlString, "）", ")");
        htmlString = org.apache.commons.lang.StringUtils.replace(htmlString, "：", ":");
        return htmlString;
    }

    /**
     * 清洗 json 字符串
     */
    public static String cleanXssOfJsonString(String jsonString) {
        if (StringUtils.isBlank(jsonString)) {
            return jsonString;
        }
        jsonString = preprocess(jsonString);
        // Picks the parser by the first character only. Text with leading whitespace, or text that
        // is not an array or object, is returned with just the punctuation replaced. Exceptions
        // from parsing malformed JSON are not caught here.
        if (jsonString.startsWith("[")) {
            JSONArray jsonArray = cleanXssOfJsonArray(JSONArray.fromObject(jsonString));
            return jsonArray.toString();
        } else if (jsonString.startsWith("{")) {
            JSONObject jsonObject = cleanXssOfJsonObject(JSONObject.fromObject(jsonString));
            return jsonObject.toString();
        } else {
            return jsonString;
        }
    }

    /**
     * Null or empty arrays are returned as the same object. Otherwise a new array is filled in the
     * original order, with nested containers recursed into and strings sanitized.
     */
    private static JSONArray cleanXssOfJsonArray(JSONArray jsonArray) {
        if ((jsonArray == null) || jsonArray.isEmpty()) {
            return jsonArray;
        }
        JSONArray retJsonArray = new JSONArray();
        for (int i = 0; i < jsonArray.size(); i++) {
            Object object = jsonArray.get(i);
            if (object instanceof JSONArray) {
                retJsonArray.add(cleanXssOfJsonArray((JSONArray) object));
            } else if (object instanceof JSONObject) {
                retJsonArray.add(cleanXssOfJsonObject((JSONObject) object));
            } else if (object instanceof String) {
                retJsonArray.add(cleanXss((String) object));
            } else {
                retJsonArray.add(object);
            }
        }
        return retJsonArray;
    }

    /**
     * Only values are cleaned and keys are copied as they are. Null or empty objects come back as
     * the same instance.
     */
    private static JSONObject cleanXssOfJsonObject(JSONObject jsonObject) {
        if ((jsonObject == null) || jsonObject.isEmpty()) {
            return jsonObject;
        }
        JSONObject retJsonObject = new JSONObject();
        Set<Map.Entry<String, Object>> entrySet = jsonObject.entrySet();
        for (Map.Entry<String, Object> entry : entrySet) {
            String key = entry.getKey();
            Object object = entry.getValue();
            if (object instanceof JSONArray) {
                retJsonObject.put(key, cleanXssOfJsonArray((JSONArray) object));
            } else if (object instanceof JSONObject) {
                retJsonObject.put(key, cleanXssOfJsonObject((JSONObject) object));
            } else if (object instanceof String) {
                retJsonObject.put(key, cleanXss((String) object));
            } else {
                retJsonObject.put(key, object);
            }
        }
        return retJsonObject;
    }

    /**
     * A demo that prints the output of cleanXss on markup containing script, disallowed attributes
     * and full-width punctuation, then cleans the same markup nested in JSON arrays and objects.
     */
    public static void main(String[] args) {
        String html = "<img class='a' src='b.jpg'></img>"
                + "<script>alert('？？');</script>"
                + "<a class='a'  href='https://www.baidu.com/search/error.html?a=1'>？？？http://www.baidu.com？</a>"
                + "<div></div>" + "<h1 class='aa'>hello world发达</h1>" + "<h2 style='display:none;'></h2>";
        String cleanedHtml = HtmlUtils.cleanXss(html);
        System.out.println(cleanedHtml);

        JSONObject jsonObject1 = new JSONObject();
        jsonObject1.put("name", "jack");
        jsonObject1.put("address", html);
        JSONArray nameArr = new JSONArray();
        nameArr.add("hello");
        nameArr.add("hello2");
        nameArr.add(jsonObject1);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", "");
        jsonObject.put("address", html);

        JSONArray jsonArray = new JSONArray();
        jsonArray.add(jsonObject);
        jsonArray.add(jsonObject);
        jsonArray.add(jsonObject);

        String cleanedJsonString = HtmlUtils.cleanXssOfJsonString(jsonArray.toString());

        System.out.println(cleanedJsonString);

        cleanedJsonString = HtmlUtils.cleanXssOfJsonString(jsonObject.toString());
        System.out.println();
        System.out.println(cleanedJsonString);

        String code = "{\"code\":\"http://m.shop.example/zhuanti/2016scyhq?channelid=24\",\"remaind\":\"3\"}";
        // HTML entities are decoded before cleaning, so any markup they encode reaches the
        // sanitizer as real tags.
        code = StringEscapeUtils.unescapeHtml(code);
        System.out.println(code);
        code = cleanXssOfJsonString(code);
        System.out.println(code);

    }

}
