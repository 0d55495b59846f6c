package com.pelterix.routeradar;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class SessionEngineTest {

    static LegacyHttp.Link link(String href, String text) {
        LegacyHttp.Link l = new LegacyHttp.Link();
        l.href = href;
        l.text = text;
        return l;
    }

    @Test
    public void treeGroupsBySectionOncePerPageAndSearchFilters() {
        List<LegacyHttp.Link> links = new ArrayList<>();
        links.add(link("/getpage.gch?pid=1002&nextpage=manager_account_t.gch", "Account"));
        links.add(link("/getpage.gch?pid=1002&nextpage=net_dhcp_t.gch", "DHCP"));
        links.add(link("/getpage.gch?pid=1002&nextpage=app_dns_t.gch", "DNS"));
        links.add(link("/getpage.gch?pid=1002&nextpage=net_dhcp_t.gch", "DHCP again"));
        links.add(link("", "empty"));
        links.add(link("/getpage.gch?pid=1002&nextpage=manager_dev_conf_t.gch", "Reboot Router"));
        List<SessionEngine.Destination> tree = SessionEngine.buildTree(links);
        assertEquals(4, tree.size());
        assertEquals("الشبكة", tree.get(0).section);
        assertEquals("الإدارة", tree.get(2).section);
        assertEquals("إعادة تشغيل الراوتر", tree.get(3).name);
        List<SessionEngine.Destination> hits = SessionEngine.search(tree, "dhcp");
        assertEquals(1, hits.size());
        assertEquals("/getpage.gch?pid=1002&nextpage=net_dhcp_t.gch", hits.get(0).href);
        assertEquals(4, SessionEngine.search(tree, "  ").size());
        assertEquals(0, SessionEngine.search(tree, "dhcp zzz").size());
    }
}
