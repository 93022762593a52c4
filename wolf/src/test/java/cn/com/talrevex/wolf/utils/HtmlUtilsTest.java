/*
 * Checks HtmlUtils.cleanXss, which keeps allowed tags and https links while removing scripts,
 * event handlers and javascript: URLs. Also checks cleanXssOfJsonString, which applies the same
 * cleaning to every string value in JSON, including nested arrays and objects, and leaves numbers
 * alone.
 */
package cn.com.talrevex.wolf.utils;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.Test;

public class HtmlUtilsTest {

    private static final String DIRTY = "<h1 onclick='x()'>title</h1><script>alert(1)</script><a href='javascript:evil()'>a</a>"
            + "<a href='https://shop.example/p'>b</a><img src='https://shop.example/i.png'>";

    @Test
    public void cleanXssKeepsAllowedTagsAndDropsScripts() {
        // The appended full-width question mark is expected back as an ASCII "?".
        String clean = HtmlUtils.cleanXss(DIRTY + "？");

        assertThat(clean).contains("<h1>title</h1>", "<a href=\"https://shop.example/p\">b</a>", "<img src=\"https://shop.example/i.png\" />", "?")
                .doesNotContain("script").doesNotContain("alert").doesNotContain("onclick").doesNotContain("javascript");
        // Whitespace-only input comes back unchanged.
        assertThat(HtmlUtils.cleanXss(" ")).isEqualTo(" ");
    }

    @Test
    public void cleanXssOfJsonStringCleansEveryStringInNestedJson() {
        String json = "{\"name\":\"<b>jack</b><script>x</script>\",\"n\":3,\"list\":[\"<i>a</i><script>y</script>\",{\"inner\":\"<p>p</p><script>z</script>\"}]}";

        String clean = HtmlUtils.cleanXssOfJsonString(json);

        // json-lib writes "/" as "\/"
        assertThat(clean).isEqualTo("{\"name\":\"<b>jack<\\/b>\",\"n\":3,\"list\":[\"<i>a<\\/i>\",{\"inner\":\"<p>p<\\/p>\"}]}");
        assertThat(HtmlUtils.cleanXssOfJsonString("[\"<script>x</script>ok\"]")).isEqualTo("[\"ok\"]");
        // Input that is not JSON is returned as it is, script tag included.
        assertThat(HtmlUtils.cleanXssOfJsonString("plain <script>")).isEqualTo("plain <script>");
    }
}
