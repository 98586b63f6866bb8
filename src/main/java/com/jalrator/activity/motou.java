/*
 * Lets the user enter a QQ number and optionally choose a background color, then requests an
 * animated GIF for it from a remote image endpoint, shows the GIF and can save it to the Downloads
 * folder. onCreate builds a main-thread Handler and an OkHttp client, then wires the views and
 * listeners. The generate button calls generateGif, whose asynchronous callback posts every UI
 * change back through the handler. The chosen color is shared through selectedBgColor, which the
 * color dialog and the clear button write and generateGif reads. The downloaded bytes are shared
 * through gifBytes, which saveGif writes out on its own thread.
 */
package com.jalrator.activity;

import android.animation.ValueAnimator;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.jalrator.R;
import com.jalrator.util.KeyboardUtils;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class motou extends BaseActivity
{

	private static final String API_URL = "https://uapis.cn/api/v1/image/motou";
	/**
	 * Sent with each request as a bearer token in the Authorization header.
	 */
	private static final String API_KEY = "YOUR_API_KEY";
	private TextInputEditText editQq;
	private View colorPreview;
	private MaterialButton btnPickColor, btnClearColor, btnGenerate, btnSave;
	private MaterialCardView resultCard;
	private ImageView gifImage;
	private ProgressBar progressBar;
	/**
	 * Null means the request omits bg_color; otherwise it holds "transparent" or a "#RRGGBB"
	 * string set by the color dialog.
	 */
	private String selectedBgColor = null;
	private OkHttpClient client;
	private Handler handler;
	/**
	 * Holds the last successful response body. It is cleared when a new generation starts, so the
	 * save button does nothing until that request succeeds.
	 */
	private byte[] gifBytes;
	/**
	 * Blocks a second generate tap while a request is in flight; it is set in generateGif and
	 * reset on every completion path of the callback.
	 */
	private boolean isLoading = false;

	// 进度动画变量
	private ValueAnimator progressAnimator;
	private int currentProgress = 0;

	/**
	 * Twenty-four opaque swatches, laid out six per row in the picker, which gives four rows.
	 */
	private static final int[] PRESET_COLORS = {
		0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7,
		0xFF3F51B5, 0xFF2196F3, 0xFF03A9F4, 0xFF00BCD4,
		0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFCDDC39,
		0xFFFFEB3B, 0xFFFFC107, 0xFFFF9800, 0xFFFF5722,
		0xFF795548, 0xFF9E9E9E, 0xFF607D8B, 0xFFFFFFFF,
		0xFF000000, 0xFFFCE4EC, 0xFFE8EAF6, 0xFFE0F2F1
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		EdgeToEdge.enable(this);
		setContentView(R.layout.motou);

		// Bound to the main looper so the network callback and the save thread can post view
		// updates safely onto the UI thread.
		handler = new Handler(Looper.getMainLooper());
		// The 60-second read timeout bounds how long a slow GIF response may take before onFailure
		// runs. retryOnConnectionFailure lets OkHttp silently retry some connection failures.
		client = new OkHttpClient.Builder()
			.connectTimeout(30, TimeUnit.SECONDS)
			.readTimeout(60, TimeUnit.SECONDS)
			.writeTimeout(30, TimeUnit.SECONDS)
			.retryOnConnectionFailure(true)
			.build();

		initViews();
		setListeners();
	}

	private void initViews()
	{
		editQq = findViewById(R.id.edit_qq);
		colorPreview = findViewById(R.id.color_preview);
		btnPickColor = findViewById(R.id.btn_pick_color);
		btnClearColor = findViewById(R.id.btn_clear_color);
		btnGenerate = findViewById(R.id.btn_generate);
		resultCard = findViewById(R.id.result_card);
		gifImage = findViewById(R.id.gif_image);
		btnSave = findViewById(R.id.btn_save);
		progressBar = findViewById(R.id.progress_bar);

		// A view in the layout that closes the activity when tapped.
		View end = findViewById(R.id.end);
		end.setOnClickListener(v -> finish());
	}

	private void setListeners()
	{
		btnPickColor.setOnClickListener(v -> showColorPickerDialog());
		// Resetting to null means the next request sends no bg_color parameter at all.
		btnClearColor.setOnClickListener(v -> {
			selectedBgColor = null;
			colorPreview.setBackgroundResource(R.drawable.color_preview_empty);
			Toasty.info(this, "已清空背景颜色", Toast.LENGTH_SHORT, true).show();
		});
		btnGenerate.setOnClickListener(v -> {
			// Ignores taps while a request is still pending.
			if (isLoading) return;
			
			// Input is trimmed, so an all-space entry counts as empty and no request is made.
			String qq = editQq.getText() != null ? editQq.getText().toString().trim() : "";
			if (qq.isEmpty())
			{
				Toasty.warning(this, "请输入QQ号！", Toast.LENGTH_SHORT, true).show();
				return;
			}
			
			// 关闭键盘
			KeyboardUtils.hideSoftKeyboard(this);
			
			generateGif(qq, selectedBgColor);
		});
		// Only saves once a non-empty GIF has been received.
		btnSave.setOnClickListener(v -> {
			if (gifBytes != null && gifBytes.length > 0) {
				saveGif();
			}
		});
	}

	/**
	 * Resets the result UI, builds the URL and enqueues the call. For example, qq "12345" with
	 * color "#FF0000" gives qq=12345&bg_color=%23FF0000, because addQueryParameter encodes the
	 * '#'.
	 */
	private void generateGif(String qq, String bgColor)
	{
		isLoading = true;
		resultCard.setVisibility(View.GONE);
		// Dropping the previous bytes means a save tapped during this request does nothing.
		gifBytes = null;
		
		// 显示进度条并启动动画
		showProgress(true);
		
		btnGenerate.setEnabled(false);
		btnGenerate.setText("生成中...");

		HttpUrl.Builder httpBuilder = HttpUrl.parse(API_URL).newBuilder()
			.addQueryParameter("qq", qq);

		if (bgColor != null && !bgColor.isEmpty())
		{
			httpBuilder.addQueryParameter("bg_color", bgColor);
		}

		Request request = new Request.Builder()
			.get()
			.url(httpBuilder.build())
			.header("Authorization", "Bearer " + API_KEY)
			.build();

		// OkHttp runs these callbacks on a background thread, so every view change is posted
		// through the handler.
		client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException e)
				{
					handler.post(() -> {
							isLoading = false;
							showProgress(false);
							btnGenerate.setEnabled(true);
							btnGenerate.setText("生成摸摸头GIF");
							Toasty.error(motou.this, "生成失败，网络错误或服务器未响应: " + e.getMessage(), Toast.LENGTH_LONG, true).show();
						});
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException
				{
					if (response.body() == null)
					{
						handler.post(() -> {
								isLoading = false;
								showProgress(false);
								btnGenerate.setEnabled(true);
								btnGenerate.setText("生成摸摸头GIF");
								Toasty.error(motou.this, "服务器返回为空！", Toast.LENGTH_SHORT, true).show();
							});
						return;
					}

					response.header("Content-Type", "");
					// On a non-2xx status, the response body text is shown as the error. If
					// reading the body fails, that exception is passed to onFailure so the UI is
					// still reset.
					if (!response.isSuccessful())
					{
						String errorMsg;
						try {
							errorMsg = response.body().string().trim();
						} catch (IOException e) {
							onFailure(call, e);
							return;
						}
						handler.post(() -> {
								isLoading = false;
								showProgress(false);
								btnGenerate.setEnabled(true);
								btnGenerate.setText("生成摸摸头GIF");
								Toasty.error(motou.this, "生成失败: " + errorMsg, Toast.LENGTH_LONG, true).show();
							});
						return;
					}

					try {
						// bytes() reads the whole body into memory and closes it.
						byte[] rawBytes = response.body().bytes();
						if (rawBytes.length == 0) {
							handler.post(() -> {
									isLoading = false;
									showProgress(false);
									btnGenerate.setEnabled(true);
									btnGenerate.setText("生成摸摸头GIF");
									Toasty.error(motou.this, "返回数据为空！", Toast.LENGTH_SHORT, true).show();
								});
							return;
						}

						// Assigned before posting, so the posted lambda and any later save read
						// this array.
						gifBytes = rawBytes;
						handler.post(() -> {
								// Glide refuses to start a load for a destroyed activity, so the
								// display is skipped if the screen closed during the download.
								if (isDestroyed()) return;
								Glide.with(motou.this).load(gifBytes).into(gifImage);
								resultCard.setVisibility(View.VISIBLE);
							});
					} catch (Exception e) {
						handler.post(() -> Toasty.error(motou.this, "数据处理异常: " + e.getMessage(), Toast.LENGTH_LONG, true).show());
					} finally {
						// The finally block also runs after the empty-data return and after the
						// catch, so its reset is queued after whichever message those paths
						// posted.
						handler.post(() -> {
								isLoading = false;
								showProgress(false);
								btnGenerate.setEnabled(true);
								btnGenerate.setText("生成摸摸头GIF");
							});
					}
				}
			});
	}

	/**
	 * On Android Q and later, inserts a Downloads entry with IS_PENDING set to 1, writes the
	 * bytes, then sets IS_PENDING to 0 so other apps can see the file. Older versions write
	 * directly into the public Downloads directory instead. The millisecond timestamp in the name
	 * keeps successive saves distinct.
	 */
	private void saveGif()
	{
		new Thread(() -> {
				try {
					String fileName = "motou_" + System.currentTimeMillis() + ".gif";
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
					{
						ContentValues values = new ContentValues();
						values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
						values.put(MediaStore.MediaColumns.MIME_TYPE, "image/gif");
						values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
						values.put(MediaStore.MediaColumns.IS_PENDING, 1);
						Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
						if (uri == null) throw new IOException("Failed to create MediaStore entry");
						OutputStream out = getContentResolver().openOutputStream(uri);
						out.write(gifBytes);
						out.close();
						values.clear();
						values.put(MediaStore.MediaColumns.IS_PENDING, 0);
						getContentResolver().update(uri, values, null, null);
					}
					else
					{
						File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
						// Creates the Downloads directory if it is missing, before opening the
						// file.
						if (!dir.exists()) dir.mkdirs();
						File file = new File(dir, fileName);
						FileOutputStream fos = new FileOutputStream(file);
						fos.write(gifBytes);
						fos.flush();
						fos.close();
						// Asks the media scanner to index the new file so it shows up in gallery
						// and file apps.
						Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						scanIntent.setData(Uri.fromFile(file));
						sendBroadcast(scanIntent);
					}
					// Toasts must run on the main thread, so both the success and failure messages
					// are posted back from this worker thread.
					handler.post(() -> Toasty.success(this, "已保存到 Download 目录", Toast.LENGTH_SHORT, true).show());
				} catch (Exception e) {
					handler.post(() -> Toasty.error(this, "保存失败: " + e.getMessage(), Toast.LENGTH_LONG, true).show());
				}
			}).start();
	}

	/**
	 * Shows the bar and starts the looping animation, or cancels the animation and hides the bar.
	 * generateGif and every callback exit pair these two calls.
	 */
	private void showProgress(boolean show) {
		if (show) {
			// 显示进度条并开始执行动画（无限滚动）
			progressBar.setVisibility(View.VISIBLE);
			currentProgress = 0;
			progressBar.setProgress(0);
			// 启动进度条的无限滚动动画
			animateIndeterminate();
		} else {
			// 停止动画并隐藏进度条
			if (progressAnimator != null && progressAnimator.isRunning()) {
				progressAnimator.cancel();
			}
			progressBar.setVisibility(View.GONE);
			currentProgress = 0;
		}
	}

	// 无限滚动动画（模拟加载）
	private void animateIndeterminate() {
		// Cancels any running animator first, so repeated calls never leave two animators driving
		// the same bar.
		if (progressAnimator != null && progressAnimator.isRunning()) {
			progressAnimator.cancel();
		}
		
		// Animates from 0 to 90 over 3 seconds and restarts forever, so the bar loops and never
		// shows completion.
		progressAnimator = ValueAnimator.ofInt(0, 90);
		progressAnimator.setDuration(3000);
		progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
		progressAnimator.setRepeatMode(ValueAnimator.RESTART);
		progressAnimator.addUpdateListener(animation -> {
			int progress = (int) animation.getAnimatedValue();
			progressBar.setProgress(progress);
		});
		progressAnimator.start();
	}

	private void showColorPickerDialog()
	{
		int padding = dpToPx(16);
		int gap = dpToPx(8);
		int colorSize = dpToPx(38);
		int colorMargin = dpToPx(4);

		ScrollView scrollView = new ScrollView(this);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, gap, padding, gap);

		View currentPreview = new View(this);
		LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(48));
		previewParams.bottomMargin = gap;
		GradientDrawable previewBg = new GradientDrawable();
		previewBg.setCornerRadius(dpToPx(8));
		previewBg.setStroke(dpToPx(1), 0xFFBDBDBD);
		int defaultColor;
		if (selectedBgColor == null || "transparent".equals(selectedBgColor))
		{
			defaultColor = 0xFFEEEEEE;
		}
		else
		{
			// A stored "#RRGGBB" value parses back into the preview color; any parse failure falls
			// back to the same light gray used when nothing is chosen.
			try { defaultColor = Color.parseColor(selectedBgColor); } catch (Exception e) { defaultColor = 0xFFEEEEEE; }
		}
		previewBg.setColor(defaultColor);
		currentPreview.setBackground(previewBg);
		layout.addView(currentPreview, previewParams);

		// A one-element array so the click lambdas can change the pending choice; lambdas can only
		// capture effectively final locals.
		int[] selectedColor = {defaultColor};

		MaterialButton transparentBtn = new MaterialButton(this);
		transparentBtn.setText("透明背景 (transparent)");
		transparentBtn.setTextSize(12);
		LinearLayout.LayoutParams transParams = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		transParams.bottomMargin = gap;
		transparentBtn.setOnClickListener(v -> {
			// 0x00000000 表示透明背景
			selectedColor[0] = 0x00000000;
			GradientDrawable checkeredBg = new GradientDrawable();
			checkeredBg.setCornerRadius(dpToPx(8));
			checkeredBg.setStroke(dpToPx(1), 0xFFBDBDBD);
			checkeredBg.setColor(0x00000000);
			currentPreview.setBackgroundColor(0x00000000);
			currentPreview.setBackground(checkeredBg);
		});
		layout.addView(transparentBtn, transParams);

		// Steps through the colors six at a time; the inner bound j < PRESET_COLORS.length keeps a
		// short last row from running past the array.
		for (int i = 0; i < PRESET_COLORS.length; i += 6)
		{
			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER);
			for (int j = i; j < i + 6 && j < PRESET_COLORS.length; j++)
			{
				final int color = PRESET_COLORS[j];
				View colorView = new View(this);
				LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(colorSize, colorSize);
				cp.setMargins(colorMargin, colorMargin, colorMargin, colorMargin);
				GradientDrawable bg = new GradientDrawable();
				bg.setShape(GradientDrawable.OVAL);
				bg.setColor(color);
				bg.setStroke(dpToPx(1), 0xFFBDBDBD);
				colorView.setBackground(bg);
				colorView.setOnClickListener(v -> {
					selectedColor[0] = color;
					GradientDrawable updatedBg = new GradientDrawable();
					updatedBg.setCornerRadius(dpToPx(8));
					updatedBg.setStroke(dpToPx(1), 0xFFBDBDBD);
					updatedBg.setColor(color);
					currentPreview.setBackground(updatedBg);
				});
				row.addView(colorView, cp);
			}
			layout.addView(row);
		}
		scrollView.addView(layout);

		new MaterialAlertDialogBuilder(this)
			.setTitle("选择背景颜色")
			.setView(scrollView)
			.setPositiveButton("确定", (dialog, w) -> {
				int finalColor = selectedColor[0];
				// Zero can only come from the transparent button, because every preset swatch has
				// a full alpha byte and is therefore nonzero.
				if (finalColor == 0x00000000)
				{
					selectedBgColor = "transparent";
					colorPreview.setBackgroundColor(0x00000000);
					GradientDrawable checkered = new GradientDrawable();
					checkered.setCornerRadius(dpToPx(6));
					checkered.setStroke(dpToPx(1), 0xFFBDBDBD);
					checkered.setColor(0x00000000);
					colorPreview.setBackground(checkered);
				}
				else
				{
					// Masks off the alpha byte before formatting, so 0xFF2196F3 becomes "#2196F3".
					selectedBgColor = String.format("#%06X", (0xFFFFFF & selectedColor[0]));
					GradientDrawable bgDrawable = new GradientDrawable();
					bgDrawable.setCornerRadius(dpToPx(6));
					bgDrawable.setColor(selectedColor[0]);
					bgDrawable.setStroke(dpToPx(1), 0xFFBDBDBD);
					colorPreview.setBackground(bgDrawable);
				}
				Toasty.success(this, "已选择: " + selectedBgColor, Toast.LENGTH_SHORT, true).show();
			})
			.setNegativeButton("取消", null)
			.show();
	}

	/**
	 * Converts using the screen density and truncates the result; at density 2.0, dpToPx(16)
	 * returns 32.
	 */
	private int dpToPx(int dp)
	{
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the infinitely repeating animator so it stops updating the progress bar after
		// the activity is gone.
		if (progressAnimator != null) {
			progressAnimator.cancel();
		}
	}
}
