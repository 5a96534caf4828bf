// Stand-in for the class platform's servers (can't be had here): the plain HTML pages the app's
// WebViews load (chat, quiz, documents, waiting, help), each calling the bridge methods the app
// registers for it.
package platform.stub;

import java.util.Map;

class Pages {

    /** The page for a path, built from the request, or null when the path is not a page. */
    static String page(String path, Map<String, String> q, String base) {
        switch (path) {
            case "/page/chat":
                return html("Chat", "<div id='notice'></div><ul id='list'></ul>"
                        + "<input id='text'><button onclick='send()'>Send</button>",
                        // bridge "chatobj": ChatPageJsListener
                        "var cfg = null, inRoom = false;\n"
                        + "function add(t){var li=document.createElement('li');li.textContent=t;"
                        + "document.getElementById('list').appendChild(li);}\n"
                        + "window.ENTRY = {\n"
                        + " setConfigInfo: function(json){ cfg = JSON.parse(json); },\n"
                        + " enterRoom: function(json){ var r = JSON.parse(json); inRoom = !!cfg;\n"
                        + "   add('room ' + r.roomid + (cfg ? ' as ' + cfg.user.username : ''));\n"
                        + "   window.chatobj.chatloginResponse(inRoom ? 1 : 0); },\n"
                        + " leaveRoom: function(){ inRoom = false; window.chatobj.chatloginResponse(0); }\n"
                        + "};\n"
                        + "window.CHAT = {\n"
                        + " sendChatMsg: function(text){ if (inRoom) add(text); },\n"
                        + " displayClassOperateFromClient: function(type, time){\n"
                        + "   var n = 'class ' + type + ' ' + time;\n"
                        + "   document.getElementById('notice').textContent = n; window.chatobj.onReciveNotice(n); }\n"
                        + "};\n"
                        + "function send(){ var t = document.getElementById('text').value; if (t) CHAT.sendChatMsg(t); }\n"
                        + "function mute(on){ window.chatobj.onSelfUnspeakNotify(on ? 'enable' : 'disable'); }\n"
                        + "document.addEventListener('click', function(e){\n"
                        + " if (e.target.tagName == 'IMG') window.chatobj.onClickPicture(e.target.src); });\n"
                        + "window.onerror = function(m){ window.chatobj.onError('script', String(m)); };\n"
                        + "window.chatobj.pageReady();");
            case "/question/answer":
                String type = q.containsKey("questiontype") ? q.get("questiontype") : "";
                StringBuilder options = new StringBuilder();
                for (String o : new String[]{"A", "B", "C", "D"}) {
                    options.append("<button onclick=\"window.android.submitQuestion('").append(o).append("')\">")
                            .append(o).append("</button> ");
                }
                // bridge "android": QuestionJsListener
                return html("Quiz", "<p>Question type " + esc(type) + "</p>" + options,
                        "window.onerror = function(m){ window.android.onError('script', String(m)); };\n"
                        + "window.android.pageReady();");
            case "/page/doc":
                String doc = q.containsKey("docID") ? q.get("docID") : "";
                // bridge "WCRDocJSSDK": OnlineDocJsListener; the app injects gotoSlide/slideAPI calls
                return html("Document " + esc(doc), "<h1 id='slide'>" + esc(doc) + " page 1</h1>"
                        + "<div style='height:2000px'></div>",
                        "window.gotoSlide = function(page, step){ if (!window.enableGotoSlide) return;\n"
                        + " document.getElementById('slide').textContent = '" + esc(doc) + " page ' + (page + 1) + ' step ' + step; };\n"
                        + "window.slideAPI = {\n"
                        + " gotoSlideStep: function(page, step){ window.enableGotoSlide = true; window.gotoSlide(page, step); },\n"
                        + " scrollTo: function(y){ window.scrollTo(0, y); }\n"
                        + "};\n"
                        + "window.onscroll = function(){ window.WCRDocJSSDK.sendDocScrollTopResult('doc',\n"
                        + " JSON.stringify({scroll_top: window.scrollY})); };\n"
                        + "window.onerror = function(m){ window.WCRDocJSSDK.onError('script', String(m)); };\n"
                        + "window.WCRDocJSSDK.pageReady();\n"
                        + "window.WCRDocJSSDK.sendDocContentHeight('doc',\n"
                        + " JSON.stringify({pdf_height: document.body.scrollHeight}));");
            case "/page/waiting":
                boolean before = "1".equals(q.get("beforeclass"));
                String name = q.containsKey("name") ? q.get("name") : "";
                String time = q.containsKey("time") ? q.get("time") : "";
                // loaded into the document WebView, bridge "WCRDocJSSDK"
                return html("Waiting", "<h1>" + esc(name) + "</h1><p>" + esc(time) + "</p><p>"
                        + (before ? "The class has not begun yet." : "The teacher has left; please wait.") + "</p>",
                        "window.WCRDocJSSDK.pageReady();");
            case "/page/help":
                // bridge "android": HelpViewJsListener
                return html("Help", "<p>Help for the class room.</p>"
                        + "<button onclick='window.android.closeWindow()'>Close</button>", "");
            default:
                return null;
        }
    }

    private static String html(String title, String body, String script) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + esc(title) + "</title></head><body>"
                + body + "<script>\n" + script + "\n</script></body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
