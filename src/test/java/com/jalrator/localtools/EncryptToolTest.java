package com.jalrator.localtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrator.R;
import com.jalrator.TestSupport;
import com.jalrator.activity.encrypt_tool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class EncryptToolTest {

    private encrypt_tool a;

    @Test
    public void aes256RoundTripThroughSwapKeepsTheKeySize() throws Exception {
        a = TestSupport.launch(encrypt_tool.class).get();
        String key = "0123456789abcdef0123456789abcdef";
        Cipher jca = Cipher.getInstance("AES/ECB/PKCS5Padding");
        jca.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        String expected = Base64.getEncoder().encodeToString(jca.doFinal("你好, Jalrator!".getBytes(StandardCharsets.UTF_8)));

        type(R.id.edit_input, "你好, Jalrator!");
        type(R.id.edit_key, key);
        select(R.id.spinner_key_size, 2);
        click(R.id.btn_execute);
        assertEquals(expected, text(R.id.tv_result));
        assertTrue(text(R.id.tv_result_info).matches("长度: " + expected.length() + " 字符 \\| 耗时: \\d+ ms"));
        click(R.id.btn_copy);
        assertEquals(expected, ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());

        click(R.id.btn_swap);
        assertEquals("已互换，可再次操作", Host.toast());
        assertEquals("解密", text(R.id.btn_execute));
        assertEquals(View.GONE, a.findViewById(R.id.result_card).getVisibility());
        click(R.id.btn_execute);
        assertEquals("你好, Jalrator!", text(R.id.tv_result));

        // The same cipher text under another key does not decrypt.
        type(R.id.edit_input, expected);
        type(R.id.edit_key, "another key");
        click(R.id.btn_execute);
        assertTrue(Host.toast(), Host.toast().startsWith("处理失败: "));
    }

    @Test
    public void desCbcWithAnIvRoundTripsInHex() throws Exception {
        a = Robolectric.buildActivity(encrypt_tool.class).setup().get();
        Cipher jca = Cipher.getInstance("DES/CBC/PKCS5Padding");
        jca.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("secret-k".getBytes(StandardCharsets.UTF_8), "DES"),
                new IvParameterSpec("initvect".getBytes(StandardCharsets.UTF_8)));
        StringBuilder expected = new StringBuilder();
        for (byte b : jca.doFinal("Jalrator".getBytes(StandardCharsets.UTF_8))) expected.append(String.format("%02x", b));

        click(R.id.chip_des);
        assertEquals(View.GONE, a.findViewById(R.id.layout_key_size).getVisibility());
        select(R.id.spinner_mode, 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_iv).getVisibility());
        select(R.id.spinner_output_encoding, 1);
        type(R.id.edit_input, "Jalrator");
        type(R.id.edit_key, "secret-k");
        type(R.id.edit_iv, "initvect");
        click(R.id.btn_execute);
        assertEquals(expected.toString(), text(R.id.tv_result));

        click(R.id.btn_use_as_input);
        assertEquals(expected.toString(), text(R.id.edit_input));
        click(R.id.btn_mode_decrypt);
        click(R.id.btn_execute);
        assertEquals("Jalrator", text(R.id.tv_result));
    }

    @Test
    public void base64HashAndUrlBothWays() {
        a = Robolectric.buildActivity(encrypt_tool.class).setup().get();
        click(R.id.chip_base64);
        assertEquals("编码", text(R.id.btn_execute));
        type(R.id.edit_input, "Hello 世界");
        click(R.id.btn_execute);
        assertEquals("SGVsbG8g5LiW55WM", text(R.id.tv_result));
        click(R.id.btn_swap);
        assertEquals("解码", text(R.id.btn_execute));
        click(R.id.btn_execute);
        assertEquals("Hello 世界", text(R.id.tv_result));
        type(R.id.edit_input, "a");
        click(R.id.btn_execute);
        assertTrue(Host.toast(), Host.toast().startsWith("Base64解码失败: "));

        click(R.id.chip_hash);
        assertEquals("计算Hash", text(R.id.btn_execute));
        assertEquals(View.GONE, a.findViewById(R.id.toggle_mode).getVisibility());
        type(R.id.edit_input, "abc");
        click(R.id.btn_execute);
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", text(R.id.tv_result));
        select(R.id.spinner_hash_algo, 0);
        click(R.id.cb_hash_uppercase);
        click(R.id.btn_execute);
        assertEquals("900150983CD24FB0D6963F7D28E17F72", text(R.id.tv_result));

        click(R.id.chip_url);
        click(R.id.btn_mode_encrypt);
        assertEquals("URL编码", text(R.id.btn_execute));
        type(R.id.edit_input, "a b&c=中");
        click(R.id.btn_execute);
        assertEquals("a+b%26c%3D%E4%B8%AD", text(R.id.tv_result));
        click(R.id.btn_swap);
        click(R.id.btn_execute);
        assertEquals("a b&c=中", text(R.id.tv_result));
    }

    @Test
    public void missingInputKeyOrResultAndABadKeyAreReported() {
        a = Robolectric.buildActivity(encrypt_tool.class).setup().get();
        click(R.id.btn_execute);
        assertEquals("请输入内容", Host.toast());
        click(R.id.btn_swap);
        assertEquals("没有结果可互换", Host.toast());
        type(R.id.edit_input, "secret");
        click(R.id.btn_execute);
        assertEquals("请输入密钥", Host.toast());
        select(R.id.spinner_key_format, 1);
        type(R.id.edit_key, "zz");
        click(R.id.btn_execute);
        assertTrue(Host.toast(), Host.toast().startsWith("密钥格式错误: "));
        assertEquals(View.GONE, a.findViewById(R.id.result_card).getVisibility());
    }

    private void type(int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    private void select(int id, int position) {
        ((Spinner) a.findViewById(id)).setSelection(position);
        Host.settle();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        Host.settle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
