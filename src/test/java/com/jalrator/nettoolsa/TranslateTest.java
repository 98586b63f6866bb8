/*
 * Drives the translate screen: text is typed, a target language chip is tapped, translate shows
 * the result, and copy puts it on the clipboard. The refusals cover empty text, no target chosen,
 * a target the translator does not support, and text it has no entry for.
 */
package com.jalrator.nettoolsa;

import static com.jalrator.TestSupport.shown;
import static com.jalrator.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.translate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranslateTest {

    @Test
    public void textIntoTheChosenLanguage() {
        translate a = TestSupport.launch(translate.class).get();
        TestSupport.type(a, R.id.edit_text, "你好，谢谢！");
        Screens.tap(a, R.id.chip_ja);
        Screens.tap(a, R.id.btn_translate);
        assertTrue(TestSupport.waitUntil(() -> shown(a, R.id.result_card)));
        // Full-width punctuation in the input is kept in the Japanese output.
        assertEquals("こんにちは，ありがとう！", text(a, R.id.result_translate));
        Screens.tap(a, R.id.btn_copy);
        assertEquals("こんにちは，ありがとう！", TestSupport.clip(a));

        // Back the other way: the phrase in any language of the table goes into the chosen one.
        TestSupport.type(a, R.id.edit_text, "Good morning");
        // With chip_zh_tw chosen, the English phrase comes out as 早安.
        Screens.tap(a, R.id.chip_zh_tw);
        Screens.tap(a, R.id.btn_translate);
        assertTrue(TestSupport.waitUntil(() -> "早安".equals(text(a, R.id.result_translate))));
    }

    @Test
    public void missingInputAndUnknownText() {
        translate a = TestSupport.launch(translate.class).get();
        Screens.tap(a, R.id.btn_translate);
        assertTrue(Screens.toast("请输入要翻译的文本！"));
        TestSupport.type(a, R.id.edit_text, "你好");
        Screens.tap(a, R.id.chip_en);
        Screens.tap(a, R.id.btn_translate);
        // The chip_en tap leaves no target selected, so the query is refused before any
        // translation.
        assertTrue(Screens.toast("请选择目标语言！"));
        Screens.tap(a, R.id.chip_sw);
        Screens.tap(a, R.id.btn_translate);
        // sw can be chosen on screen but is refused by the translator, whose message names the
        // code.
        assertTrue(Screens.toast("翻译失败: 暂不支持翻译为: sw"));
        TestSupport.type(a, R.id.edit_text, "量子纠缠");
        Screens.tap(a, R.id.chip_en);
        Screens.tap(a, R.id.btn_translate);
        // Text with no entry fails with its own message.
        assertTrue(Screens.toast("翻译失败: 暂未收录该文本的翻译"));
    }
}
