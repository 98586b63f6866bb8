/*
 * Turns the text in an input field into encrypted or decrypted, encoded or decoded, or hashed
 * output, using AES or DES, Base64, a message digest or URL encoding, picked from a chip group.
 * onCreate binds the views, fills the spinners, wires the listeners and then calls updateUI.
 * updateUI shows or hides the parameter cards and relabels the execute button from the selected
 * chip and the shared isEncryptMode flag. execute sends the work to one method per algorithm,
 * which reads the widgets directly and returns a string, or null after showing its own toast. Only
 * a non-null result fills and shows the result card, which the swap, copy and reuse buttons then
 * feed back.
 */
package com.jalrator.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.jalrator.R;
import com.jalrator.util.KeyboardUtils;

import es.dmoral.toasty.Toasty;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class encrypt_tool extends BaseActivity {

    // Spinner 数据
    private static final String[] AES_KEY_SIZES = {"128 bit (16字节)", "192 bit (24字节)", "256 bit (32字节)"};
    /**
     * Parallel to AES_KEY_SIZES: spinner position i picks AES_KEY_BYTES[i] as the key length in
     * bytes, so both arrays must keep the same order and length.
     */
    private static final int[] AES_KEY_BYTES = {16, 24, 32};
    private static final String[] DES_KEY_SIZES = {"56 bit (8字节)"};
    /**
     * Order matters: updateUI treats position 0 as ECB and hides the IV field for it, and
     * executeCipher indexes this array by spinner position to build the transformation.
     */
    private static final String[] CIPHER_MODES = {"ECB", "CBC", "CFB", "OFB", "CTR"};
    private static final String[] CIPHER_PADDINGS = {"PKCS5Padding", "NoPadding", "ISO10126Padding"};
    /**
     * decodeKey reads position 0 as UTF-8 text, 1 as hex and 2 as Base64; the same choice also
     * decodes the IV field.
     */
    private static final String[] KEY_FORMATS = {"UTF-8 文本", "Hex", "Base64"};
    /**
     * Position 0 gives Base64 without line wrapping; any other position gives lowercase hex.
     */
    private static final String[] OUTPUT_ENCODINGS = {"Base64", "Hex"};
    /**
     * Names are passed straight to MessageDigest.getInstance, so each must be a standard digest
     * name.
     */
    private static final String[] HASH_ALGOS = {"MD5", "SHA-1", "SHA-256", "SHA-384", "SHA-512"};

    // 视图
    private MaterialButtonToggleGroup toggleMode;
    private MaterialButton btnModeEncrypt, btnModeDecrypt;
    private ChipGroup chipAlgorithm;
    private Chip chipAes, chipDes, chipBase64, chipHash, chipUrl;
    private TextInputEditText editInput, editKey, editIv;
    private TextInputLayout layoutIv;
    private MaterialCardView cardCipherParams, cardHashParams, resultCard;
    private Spinner spinnerKeySize, spinnerMode, spinnerPadding, spinnerKeyFormat;
    private Spinner spinnerHashAlgo, spinnerOutputEncoding;
    private MaterialCheckBox cbHashUppercase;
    private MaterialButton btnExecute, btnSwap, btnCopy, btnUseAsInput;
    private TextView tvResult, tvResultInfo;
    private View layoutKeySize, layoutOutputEncoding;

    // 状态
    private boolean isEncryptMode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.encrypt_tool);

        // Order is required: spinners and listeners touch fields that initViews assigns, and
        // updateUI runs last so the first layout matches the default chip and mode.
        initViews();
        setupSpinners();
        setListeners();
        updateUI();
    }

    private void initViews() {
        toggleMode = findViewById(R.id.toggle_mode);
        btnModeEncrypt = findViewById(R.id.btn_mode_encrypt);
        btnModeDecrypt = findViewById(R.id.btn_mode_decrypt);

        chipAlgorithm = findViewById(R.id.chip_algorithm);
        chipAes = findViewById(R.id.chip_aes);
        chipDes = findViewById(R.id.chip_des);
        chipBase64 = findViewById(R.id.chip_base64);
        chipHash = findViewById(R.id.chip_hash);
        chipUrl = findViewById(R.id.chip_url);

        editInput = findViewById(R.id.edit_input);
        editKey = findViewById(R.id.edit_key);
        editIv = findViewById(R.id.edit_iv);
        layoutIv = findViewById(R.id.layout_iv);

        cardCipherParams = findViewById(R.id.card_cipher_params);
        cardHashParams = findViewById(R.id.card_hash_params);
        resultCard = findViewById(R.id.result_card);

        spinnerKeySize = findViewById(R.id.spinner_key_size);
        spinnerMode = findViewById(R.id.spinner_mode);
        spinnerPadding = findViewById(R.id.spinner_padding);
        spinnerKeyFormat = findViewById(R.id.spinner_key_format);
        spinnerHashAlgo = findViewById(R.id.spinner_hash_algo);
        spinnerOutputEncoding = findViewById(R.id.spinner_output_encoding);
        cbHashUppercase = findViewById(R.id.cb_hash_uppercase);

        layoutKeySize = findViewById(R.id.layout_key_size);
        layoutOutputEncoding = findViewById(R.id.layout_output_encoding);

        btnExecute = findViewById(R.id.btn_execute);
        btnSwap = findViewById(R.id.btn_swap);
        btnCopy = findViewById(R.id.btn_copy);
        btnUseAsInput = findViewById(R.id.btn_use_as_input);

        tvResult = findViewById(R.id.tv_result);
        tvResultInfo = findViewById(R.id.tv_result_info);

        // 返回按钮
        View end = findViewById(R.id.end);
        end.setOnClickListener(v -> finish());

        // 默认选中加密模式
        toggleMode.check(R.id.btn_mode_encrypt);
    }

    private void setupSpinners() {
        setupSpinner(spinnerKeySize, AES_KEY_SIZES);
        setupSpinner(spinnerMode, CIPHER_MODES);
        setupSpinner(spinnerPadding, CIPHER_PADDINGS);
        setupSpinner(spinnerKeyFormat, KEY_FORMATS);
        setupSpinner(spinnerOutputEncoding, OUTPUT_ENCODINGS);
        setupSpinner(spinnerHashAlgo, HASH_ALGOS);
        spinnerHashAlgo.setSelection(2); // 默认 SHA-256
    }

    /**
     * Each spinner's selected position later indexes the same array passed here, so item order in
     * that array is part of the contract.
     */
    private void setupSpinner(Spinner spinner, String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    private void setListeners() {
        // The group also reports the button being unchecked; only the newly checked one sets the
        // flag, so one tap never flips the mode twice.
        toggleMode.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (isChecked) {
                isEncryptMode = (checkedId == R.id.btn_mode_encrypt);
                updateUI();
            }
        });

        chipAlgorithm.setOnCheckedStateChangeListener((group, checkedIds) -> updateUI());

        // IV visibility depends on the chosen mode, so a mode change must re-run updateUI.
        spinnerMode.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> p, View v, int pos, long id) { updateUI(); }
            @Override public void onNothingSelected(android.widget.AdapterView<?> p) {}
        });

        btnExecute.setOnClickListener(v -> {
            // The keyboard is hidden before running, so a toast or the result card is not covered.
            KeyboardUtils.hideSoftKeyboard(this);
            execute();
        });

        btnSwap.setOnClickListener(v -> swapInputOutput());

        btnCopy.setOnClickListener(v -> copyResult());

        btnUseAsInput.setOnClickListener(v -> useResultAsInput());
    }

    /**
     * 获取当前选中的算法类型
     */
    private String getSelectedAlgorithm() {
        // getCheckedChipId returns View.NO_ID when no chip is checked, which falls through to the
        // "AES" default below.
        int checkedId = chipAlgorithm.getCheckedChipId();
        if (checkedId == R.id.chip_aes) return "AES";
        if (checkedId == R.id.chip_des) return "DES";
        if (checkedId == R.id.chip_base64) return "Base64";
        if (checkedId == R.id.chip_hash) return "Hash";
        if (checkedId == R.id.chip_url) return "URL";
        return "AES";
    }

    /**
     * 根据选中的算法和模式，动态调整UI
     */
    private void updateUI() {
        String algo = getSelectedAlgorithm();
        boolean isCipher = "AES".equals(algo) || "DES".equals(algo);
        boolean isHash = "Hash".equals(algo);
        boolean isBase64 = "Base64".equals(algo);
        boolean isUrl = "URL".equals(algo);

        // 显示/隐藏参数卡片
        cardCipherParams.setVisibility(isCipher ? View.VISIBLE : View.GONE);
        cardHashParams.setVisibility(isHash ? View.VISIBLE : View.GONE);

        // 输出编码只有密码算法需要
        layoutOutputEncoding.setVisibility(isCipher ? View.VISIBLE : View.GONE);

        // 密钥长度只有AES需要选择
        if ("AES".equals(algo)) {
            // The key-size row is hidden only for DES, where the key is always cut or padded to 8
            // bytes. For Base64, Hash and URL it keeps its last visibility.
            layoutKeySize.setVisibility(View.VISIBLE);
        } else if ("DES".equals(algo)) {
            layoutKeySize.setVisibility(View.GONE);
        }

        // IV 输入框：ECB模式不需要IV
        if (isCipher) {
            // Position 0 is ECB, so any other mode shows the IV field; for non-cipher algorithms
            // the IV row is left as it was.
            int modePos = spinnerMode.getSelectedItemPosition();
            layoutIv.setVisibility(modePos > 0 ? View.VISIBLE : View.GONE);
        }

        // 更新执行按钮文字
        if (isHash) {
            // A digest has no direction, so the mode toggle is hidden; isEncryptMode keeps its
            // value for when another chip is chosen.
            btnExecute.setText("计算Hash");
            toggleMode.setVisibility(View.GONE);
        } else {
            toggleMode.setVisibility(View.VISIBLE);
            btnExecute.setText(isEncryptMode ? "加密" : "解密");
            // These later setText calls override the generic encrypt or decrypt label for Base64
            // and URL.
            if (isBase64) btnExecute.setText(isEncryptMode ? "编码" : "解码");
            if (isUrl) btnExecute.setText(isEncryptMode ? "URL编码" : "URL解码");
        }

        // 动态 hint
        editInput.setHint(isHash ? "输入要计算Hash的内容" :
                isBase64 ? (isEncryptMode ? "输入要编码的文本" : "输入Base64字符串") :
                isUrl ? (isEncryptMode ? "输入要编码的URL" : "输入编码后的URL") :
                "输入内容");
    }

    /**
     * 执行操作
     */
    private void execute() {
        // 检查输入
        String rawInput = editInput.getText() != null ? editInput.getText().toString() : "";
        // Only an empty string is rejected; whitespace-only input still runs.
        if (rawInput.isEmpty()) {
            Toasty.warning(this, "请输入内容", Toast.LENGTH_SHORT, true).show();
            return;
        }

        String algo = getSelectedAlgorithm();
        // Elapsed time covers key decoding, cipher setup and the operation itself.
        long startTime = System.currentTimeMillis();

        // null means the chosen method already showed its own warning or error, so the previous
        // result card is left untouched.
        String result = null;
        try {
            switch (algo) {
                case "AES":
                case "DES":
                    result = executeCipher(algo);
                    break;
                case "Base64":
                    result = executeBase64();
                    break;
                case "Hash":
                    result = executeHash();
                    break;
                case "URL":
                    result = executeUrl();
                    break;
            }
        } catch (Exception e) {
            // Catches what the cipher, hash and URL paths throw, such as an unknown
            // transformation, a bad padding or block length on decryption, a non-hex ciphertext or
            // a malformed percent escape.
            Toasty.error(this, "处理失败: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
            return;
        }

        if (result != null) {
            long elapsed = System.currentTimeMillis() - startTime;
            tvResult.setText(result);
            // Length counts characters of the shown string; for example, a 16-byte AES output
            // shown as hex has length 32.
            tvResultInfo.setText(String.format("长度: %d 字符 | 耗时: %d ms", result.length(), elapsed));
            resultCard.setVisibility(View.VISIBLE);
        }
    }

    // ====================== 加密实现 ======================

    private String executeCipher(String algo) throws Exception {
        // Plaintext is not trimmed for encryption, so leading and trailing spaces are encrypted
        // too; execute has already ensured the text is non-empty.
        String input = editInput.getText().toString();
        String keyStr = editKey.getText() != null ? editKey.getText().toString().trim() : "";
        if (keyStr.isEmpty()) {
            Toasty.warning(this, "请输入密钥", Toast.LENGTH_SHORT, true).show();
            return null;
        }

        int keyFormat = spinnerKeyFormat.getSelectedItemPosition();
        // decodeKey returns null after its own error toast, so returning null here shows nothing
        // more.
        byte[] keyBytes = decodeKey(keyStr, keyFormat, algo);
        if (keyBytes == null) return null;

        // 密钥长度调整
        if ("AES".equals(algo)) {
            // The AES key is zero-padded or truncated to the chosen size. Example: key "abc" as
            // UTF-8 with 128 bit becomes 'a','b','c' plus 13 zero bytes, and a 40-byte key with
            // 256 bit keeps its first 32 bytes.
            int keySize = AES_KEY_BYTES[spinnerKeySize.getSelectedItemPosition()];
            if (keyBytes.length != keySize) {
                byte[] adjusted = new byte[keySize];
                System.arraycopy(keyBytes, 0, adjusted, 0, Math.min(keyBytes.length, keySize));
                keyBytes = adjusted;
            }
        } else if ("DES".equals(algo)) {
            // DES always gets exactly 8 key bytes, padded with zeros or truncated, whatever the
            // hidden key-size spinner holds.
            if (keyBytes.length < 8) {
                byte[] adjusted = new byte[8];
                System.arraycopy(keyBytes, 0, adjusted, 0, keyBytes.length);
                keyBytes = adjusted;
            } else if (keyBytes.length > 8) {
                keyBytes = Arrays.copyOf(keyBytes, 8);
            }
        }

        // 构建算法字符串
        String mode = CIPHER_MODES[spinnerMode.getSelectedItemPosition()];
        String padding = CIPHER_PADDINGS[spinnerPadding.getSelectedItemPosition()];
        // For example, AES with CBC and PKCS5Padding gives "AES/CBC/PKCS5Padding"; an unsupported
        // combination fails in getInstance or init and reaches execute's catch.
        String transformation = algo + "/" + mode + "/" + padding;

        // 初始化 Cipher
        SecretKeySpec secretKey = new SecretKeySpec(keyBytes, algo);
        Cipher cipher = Cipher.getInstance(transformation);

        // The IV field is read for every mode but used only when the mode is not ECB.
        String ivStr = editIv.getText() != null ? editIv.getText().toString().trim() : "";
        if (!"ECB".equals(mode)) {
            byte[] ivBytes;
            if (ivStr.isEmpty()) {
                // 未填写IV时使用全零IV
                int ivLen = "DES".equals(algo) ? 8 : 16;
                // The IV length is the cipher's block size: 8 bytes for DES and 16 for AES.
                ivBytes = new byte[ivLen];
            } else {
                // The IV uses the key-format spinner, so a hex key implies a hex IV, and decoding
                // errors show the key-format message.
                ivBytes = decodeKey(ivStr, keyFormat, algo);
                if (ivBytes == null) return null;
                int requiredLen = "DES".equals(algo) ? 8 : 16;
                // As with the key, the IV is zero-padded or truncated to the block size; for
                // example, "1234" as UTF-8 for AES becomes 4 bytes followed by 12 zero bytes.
                if (ivBytes.length < requiredLen) {
                    byte[] adjusted = new byte[requiredLen];
                    System.arraycopy(ivBytes, 0, adjusted, 0, ivBytes.length);
                    ivBytes = adjusted;
                } else if (ivBytes.length > requiredLen) {
                    ivBytes = Arrays.copyOf(ivBytes, requiredLen);
                }
            }
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            // Decryption needs the same key, mode, padding and IV bytes that were used to encrypt.
            if (isEncryptMode) {
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            }
        } else {
            // ECB takes no IV, so init is called with the key alone.
            if (isEncryptMode) {
                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, secretKey);
            }
        }

        if (isEncryptMode) {
            // Plaintext is encrypted as UTF-8 bytes, and the ciphertext is shown in the chosen
            // output encoding.
            byte[] output = cipher.doFinal(input.getBytes("UTF-8"));
            int encodingPos = spinnerOutputEncoding.getSelectedItemPosition();
            if (encodingPos == 0) return Base64.encodeToString(output, Base64.NO_WRAP);
            return bytesToHex(output);
        } else {
            String trimmedInput = input.trim();
            byte[] inputBytes;
            // 智能检测：纯十六进制按Hex解码，否则看起来像Base64就用Base64解码，再否则用Hex
            boolean looksLikeHex = trimmedInput.length() % 2 == 0 && trimmedInput.matches("^[0-9a-fA-F]+$");
            // Even-length all-hex text always takes the hex path. "deadbeef" decodes as 4 hex
            // bytes, while "SGVsbG8=" fails the hex test and passes the Base64 check. Base64
            // ciphertext made only of hex characters would be read as hex.
            if (!looksLikeHex && isBase64String(trimmedInput)) {
                inputBytes = Base64.decode(trimmedInput, Base64.NO_WRAP);
            } else {
                // Text that is neither hex nor Base64 ends here, and a non-hex pair throws
                // NumberFormatException up to execute.
                inputBytes = hexToBytes(trimmedInput);
            }
            byte[] output = cipher.doFinal(inputBytes);
            // Decrypted bytes are read as UTF-8; invalid sequences become replacement characters
            // rather than an error.
            return new String(output, "UTF-8");
        }
    }

    /**
     * Both hex parse failures and Base64 IllegalArgumentException are caught here, so callers only
     * see null after the toast. The algo argument does not affect decoding.
     */
    private byte[] decodeKey(String input, int format, String algo) {
        try {
            switch (format) {
                case 0: return input.getBytes("UTF-8");
                case 1: return hexToBytes(input);
                case 2: return Base64.decode(input, Base64.NO_WRAP);
                default: return input.getBytes("UTF-8");
            }
        } catch (Exception e) {
            Toasty.error(this, "密钥格式错误: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
            return null;
        }
    }

    private String executeBase64() {
        String input = editInput.getText().toString();
        if (isEncryptMode) {
            try {
                return Base64.encodeToString(input.getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                // Falls back to the platform default charset if the UTF-8 name is rejected.
                return Base64.encodeToString(input.getBytes(), Base64.NO_WRAP);
            }
        } else {
            try {
                // Decode errors are handled here with their own toast, so they never reach
                // execute's catch.
                byte[] decoded = Base64.decode(input.trim(), Base64.NO_WRAP);
                return new String(decoded, "UTF-8");
            } catch (Exception e) {
                Toasty.error(this, "Base64解码失败: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
                return null;
            }
        }
    }

    /**
     * The digest is shown as hex: MD5 gives 16 bytes, or 32 characters, and SHA-256 gives 32
     * bytes, or 64 characters. The checkbox switches it to uppercase.
     */
    private String executeHash() throws Exception {
        String input = editInput.getText().toString();
        String algo = HASH_ALGOS[spinnerHashAlgo.getSelectedItemPosition()];
        MessageDigest md = MessageDigest.getInstance(algo);
        byte[] digest = md.digest(input.getBytes("UTF-8"));
        String hex = bytesToHex(digest);
        return cbHashUppercase.isChecked() ? hex.toUpperCase() : hex;
    }

    private String executeUrl() {
        String input = editInput.getText().toString();
        try {
            if (isEncryptMode) {
                // URLEncoder uses form encoding: "a b&c" becomes "a+b%26c", with the space as '+'.
                return URLEncoder.encode(input, "UTF-8");
            } else {
                // A malformed escape such as "%zz" throws IllegalArgumentException, which this
                // catch does not handle, so execute reports it.
                return URLDecoder.decode(input, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            Toasty.error(this, "URL编码失败: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
            return null;
        }
    }

    // ====================== 工具方法 ======================

    private void swapInputOutput() {
        // Swapping needs a visible result card; copy and reuse only need non-empty result text.
        if (resultCard.getVisibility() != View.VISIBLE) {
            Toasty.info(this, "没有结果可互换", Toast.LENGTH_SHORT, true).show();
            return;
        }
        String result = tvResult.getText().toString();
        editInput.setText(result);
        editInput.setSelection(result.length());

        // 切换加密/解密模式
        isEncryptMode = !isEncryptMode;
        toggleMode.check(isEncryptMode ? R.id.btn_mode_encrypt : R.id.btn_mode_decrypt);
        // The card is hidden, so a second swap needs a new execute first.
        resultCard.setVisibility(View.GONE);
        Toasty.success(this, "已互换，可再次操作", Toast.LENGTH_SHORT, true).show();
    }

    private void copyResult() {
        String result = tvResult.getText().toString();
        // tvResult keeps its last text after the card is hidden, so copying still works then.
        if (result.isEmpty()) return;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("encrypt_result", result);
        clipboard.setPrimaryClip(clip);
        Toasty.success(this, "已复制到剪贴板", Toast.LENGTH_SHORT, true).show();
    }

    private void useResultAsInput() {
        String result = tvResult.getText().toString();
        // Unlike swapInputOutput, this keeps the current mode.
        if (result.isEmpty()) return;
        editInput.setText(result);
        editInput.setSelection(result.length());
        resultCard.setVisibility(View.GONE);
        Toasty.info(this, "已将结果填入输入框", Toast.LENGTH_SHORT, true).show();
    }

    /**
     * 字节转十六进制字符串
     */
    private static String bytesToHex(byte[] bytes) {
        // With "%02x", a negative byte prints as its unsigned value, so (byte) -1 gives "ff" and
        // every byte gives exactly two lowercase digits.
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * 十六进制字符串转字节数组
     */
    private static byte[] hexToBytes(String hex) {
        // Whitespace is stripped and odd lengths get a leading zero: "abc" becomes "0abc", which
        // gives bytes 0x0a and 0xbc. A non-hex pair throws NumberFormatException.
        hex = hex.replaceAll("\\s", "");
        if (hex.length() % 2 != 0) hex = "0" + hex;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * 检测字符串是否是有效的Base64字符串
     */
    private static boolean isBase64String(String str) {
        str = str.trim();
        if (str.isEmpty()) return false;
        try {
            // 尝试Base64解码，失败则不是Base64
            Base64.decode(str, Base64.NO_WRAP);
            // 检查字符集是否都是Base64字符
            return str.matches("^[A-Za-z0-9+/\\r\\n]+=*$");
        } catch (Exception e) {
            return false;
        }
    }
}
