/*
 * Builds the desktop of icons from the page XML's Icon elements, each with an image path and an
 * optional link map. Each render then gives every link a fresh "datakey" before it puts the list
 * into the template context. clone deep-copies the icon and link maps.
 */
package ime.mobile.page;

import ime.mobile.MobileApp;
import ime.mobile.util.StringUtil;
import ime.mobile.util.XmlUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Element;

public class MainPage extends MobilePage {

    /**
     * Stays null when the page has no XML.
     */
    private List<Map<String, Object>> icons = null;

    public MainPage() {
    }

    public MainPage(MobileApp mobileApp, Element pageXml) {
        super(mobileApp, pageXml);
        this.templatePath = mobileApp.getTemplateName() + "/MainPage.vm";
        this.load();
    }

    @SuppressWarnings("unchecked")
    private void load() {
        if (this.pageXml == null) {
            return;
        }
        icons = new ArrayList<>();
        List<Element> els = this.pageXml.selectNodes("Icon");
        for (int i = 0; i < els.size(); i++) {
            Element el = els.get(i);
            Map<String, Object> icon = XmlUtil.toMap(el);
            // "x:/a.png" splits into two parts, which gives "docroot/attachments/a.png". A value
            // with no colon is prefixed whole. A value with two or more colons, such as "a:b:c",
            // is also prefixed whole.
            if (icon.containsKey("image")) {
                String image = StringUtil.getValue(icon.get("image"));
                String[] imgs = image.split(":");
                if (imgs.length == 2) {
                    image = imgs[1];
                }
                image = "docroot/attachments" + image;
                icon.put("image", image);
            } else {
                icon.put("image", "images/desktop_icons/blue/office.png");
            }

            Element linkEl = el.element("Link");
            if (linkEl != null) {
                Map<String, Object> map = XmlUtil.toMap(linkEl);
                icon.put("link", map);
            }

            icons.add(icon);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public MobilePage clone() {
        MainPage newPage = new MainPage();
        copy(newPage);
        // Each clone gets its own icons and link maps, so the datakey that its dataProcess
        // writes is its own.
        newPage.icons = new ArrayList<>();
        for (Map<String, Object> icon : this.icons) {
            Map<String, Object> copy = new HashMap<>(icon);
            if (icon.get("link") != null) {
                copy.put("link", new HashMap<>((Map<String, Object>) icon.get("link")));
            }
            newPage.icons.add(copy);
        }
        return newPage;
    }

    @SuppressWarnings("unchecked")
    public void dataProcess(HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        super.dataProcess(request, response);

        for (Map<String, Object> icon : icons) {
            Map<String, Object> linkMap = (Map<String, Object>) icon.get("link");
            // icons without a Link element have no link map
            if (linkMap != null) {
                // A new random UUID on each request, so every render hands out different datakeys.
                linkMap.put("datakey", UUID.randomUUID().toString());
            }
        }

        this.context.put("icons", icons);
    }
}
