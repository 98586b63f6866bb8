/*
 * Checks the ICP filing screen. A URL is queried, the result card shows the unit, its nature,
 * licence and status, and a long press on the licence copies it. A second domain with no filing
 * then shows the not-found card and hides the earlier result.
 */
package com.jalrator.nettoolsa;

import static com.jalrator.TestSupport.shown;
import static com.jalrator.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.icp_lookup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IcpLookupTest {

    @Test
    public void filingOfADomainThenNotFound() {
        icp_lookup a = TestSupport.launch(icp_lookup.class).get();
        TestSupport.type(a, R.id.edit_domain, "http://www.example.cn/news");
        Screens.tap(a, R.id.btn_query);
        assertTrue(TestSupport.waitUntil(() -> shown(a, R.id.result_card)));
        // The domain line keeps the www label; only the scheme and the path are dropped.
        assertEquals("www.example.cn", text(a, R.id.tv_domain));
        assertEquals("示例网络科技有限公司", text(a, R.id.tv_unit_name));
        assertEquals("企业", text(a, R.id.chip_nature));
        assertEquals("京ICP备00000001号-1", text(a, R.id.tv_licence));
        assertEquals("备案信息有效", text(a, R.id.tv_status));
        // The button label is back to its idle text, so the query has finished.
        assertEquals("查询备案信息", text(a, R.id.btn_query));
        a.findViewById(R.id.tv_licence).performLongClick();
        assertEquals("京ICP备00000001号-1", TestSupport.clip(a));

        TestSupport.type(a, R.id.edit_domain, "example.net");
        Screens.tap(a, R.id.btn_query);
        assertTrue(TestSupport.waitUntil(() -> shown(a, R.id.not_found_card)));
        assertEquals("未查询到 example.net 的备案信息", text(a, R.id.tv_not_found_msg));
        // The earlier result card is hidden once nothing is found.
        assertTrue(!shown(a, R.id.result_card));
    }
}
