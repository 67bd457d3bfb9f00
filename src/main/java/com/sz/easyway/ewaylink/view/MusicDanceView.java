/*
 * Draws an animated equalizer of coloured square bars that stand on a baseline at two thirds of
 * the view height, each with a faded reflection 30 px below it. onMeasure derives bar width and
 * gap from the view width, and onDraw stores the canvas and paints for drawBars and drawBar to
 * use. A Timer chain started by startTimer asks for a redraw every 200 ms until stopTimer runs.
 * Bar heights are random and scaled by volume over maxVolume, so setVolume and setMaxVolume shape
 * each frame.
 */
package com.sz.easyway.ewaylink.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.sz.easyway.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class MusicDanceView extends View {
	private int barCount = 40;
	private int maxVolume = 10;
	int width, height, gap, barWidth;
	public boolean spectrumSwitch = false;
	public double volume = 0;
	Paint paint;
	Paint reflectionPaint;
	Canvas canvas;
	/**
	 * One slot for each bar index that drawBars visits, 0 through barCount - 2, so the array size
	 * and the loop bound must change together.
	 */
	int[] barHeights = new int[barCount - 1];
	String[] colors = new String[] { "#03FC6C", "#02FD27", "#1BFE01",
			"#80FD02", "#C5FE01", "#FCE903", "#FDA502", "#FD6602", "#FD3A02",
			"#FF1300" };
	private Timer timer = null;
	private TimerTask timerTask = null;
	/**
	 * Static, so the last non-zero size is shared by all instances and is reused when a measure
	 * pass reports 0 by 0.
	 */
	public static int lastWidth;
	public static int lastHeight;

	public MusicDanceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MusicDanceView(Context context) {
		super(context);
	}

	private void drawBar(int i) {
		// 列序号乘以（柱宽+间隙）即为该列的横坐标
		int x = i * (barWidth + gap);
		// Random strength in [0, volume / maxVolume), so with volume equal to maxVolume a bar
		// stays below the full two-thirds height.
		double stat = Math.random() * (volume / maxVolume);
		int gradientHeight = barWidth / 4;
		int squareHeight = Math.max(1, barWidth / 2);
		int squareWidth = barWidth;
		// 均衡器最大层数
		int maxLayer = height * 2 / (squareHeight + gradientHeight) / 3;
		// 根据随机强度与控件高度计算需要画的高度，除以（间隙高度+方块高度）即为需要画的层数
		int layer = (int) (stat * (height * 2) / 3) / (squareHeight + gradientHeight);
		// With no volume or the switch off, each bar is one colors[0] square on the baseline plus
		// its reflection at alpha 140, and neither the layer loop nor the peak update runs.
		if (volume <= 0 || !spectrumSwitch) {
			paint.setColor(Color.parseColor(colors[0]));
			canvas.drawRect(x, height * 2 / 3 - squareHeight, x + squareWidth, height * 2 / 3,
					paint);
			reflectionPaint.setColor(Color.parseColor(colors[0]));
			reflectionPaint.setAlpha(140);
			canvas.drawRect(x, height * 2 / 3 - squareHeight + 30, x + squareWidth,
					height * 2 / 3 + 30, reflectionPaint);
			return;
		}
		// Worked: width 400 and height 300 give barWidth 10, square 5, step 7 and maxLayer 28;
		// stat 0.5 gives layer 14, and the top square, k 13, takes colors[4] because 13 / 28 is
		// about 0.46.
		for (int k = 0; k < layer; k++) {
			// 对单个的均衡器上色
			if ((float) k / maxLayer < 0.1) {
				paint.setColor(Color.parseColor(colors[0]));
				reflectionPaint.setColor(Color.parseColor(colors[0]));
			} else if ((float) k / maxLayer < 0.2) {
				paint.setColor(Color.parseColor(colors[1]));
				reflectionPaint.setColor(Color.parseColor(colors[1]));
			} else if ((float) k / maxLayer < 0.3) {
				paint.setColor(Color.parseColor(colors[2]));
				reflectionPaint.setColor(Color.parseColor(colors[2]));
			} else if ((float) k / maxLayer < 0.4) {
				paint.setColor(Color.parseColor(colors[3]));
				reflectionPaint.setColor(Color.parseColor(colors[3]));
			} else if ((float) k / maxLayer < 0.5) {
				paint.setColor(Color.parseColor(colors[4]));
				reflectionPaint.setColor(Color.parseColor(colors[4]));
			} else if ((float) k / maxLayer < 0.6) {
				paint.setColor(Color.parseColor(colors[5]));
				reflectionPaint.setColor(Color.parseColor(colors[5]));
			} else if ((float) k / maxLayer < 0.7) {
				paint.setColor(Color.parseColor(colors[6]));
				reflectionPaint.setColor(Color.parseColor(colors[6]));
			} else if ((float) k / maxLayer < 0.8) {
				paint.setColor(Color.parseColor(colors[7]));
				reflectionPaint.setColor(Color.parseColor(colors[7]));
			} else if ((float) k / maxLayer < 0.9) {
				paint.setColor(Color.parseColor(colors[8]));
				reflectionPaint.setColor(Color.parseColor(colors[8]));
			} else {
				paint.setColor(Color.parseColor(colors[9]));
				reflectionPaint.setColor(Color.parseColor(colors[9]));
			}
			// 从底部向上画
			canvas.drawRect(x, height * 2 / 3 - (squareHeight + gradientHeight) * k - squareHeight,
					x + squareWidth, height * 2 / 3 - (squareHeight + gradientHeight) * k, paint);
			// 倒影需要与背景融合,将透明度逐级递增
			int fNumber = height / 3 / (squareHeight + gradientHeight) - 2;
			// Alpha drops by fNumber per layer; height 300 with a 7 px step gives fNumber 12, so
			// alpha runs 150, 138, 126 and so on, down to 0.
			reflectionPaint.setAlpha(Math.max(0, 150 - fNumber * k));
			// The reflection mirrors the bar downward: layer k sits k steps below the baseline
			// plus 30, while the bar square sits k steps above it.
			canvas.drawRect(x, k * (squareHeight + gradientHeight) - squareHeight + height * 2 / 3
					+ 30, x + squareWidth, k * (squareHeight + gradientHeight) + height * 2 / 3 + 30,
					reflectionPaint);
		}

		// Keeps a peak for each bar that jumps up to a higher layer count and otherwise falls by
		// one per frame.
		if (layer >= barHeights[i]) {
			barHeights[i] = layer;
		} else {
			barHeights[i]--;
		}

	}

	private void drawBars() {
		// Worked: with barWidth 10 and gap 1, bars up to i 35 fit in width 400, so 36 of the 39
		// indexes are drawn.
		for (int i = 0; i <= barCount - 2; i++) {
			// 剩余长度是否大于（均衡器+间隙）宽度，如果不够则不显示
			if ((i + 1) * (gap + barWidth) <= width) {
				drawBar(i);
			}
		}
	}

	/**
	 * Cancelling the timer drops any pending task, and clearing timerTask makes a task that is
	 * already running fail its identity check, so it schedules nothing new.
	 */
	private synchronized void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timerTask = null;
	}

	/**
	 * Each one-shot 200 ms task calls startTimer again while it is still the latest task, so one
	 * refresh chain repeats until stopTimer cancels and clears the timer.
	 */
	public synchronized void startTimer() {
		if (timer == null) {
			timer = new Timer();
		}
		timerTask = new TimerTask() {
			@Override
			public void run() {
				// 通知主线程重绘，并安排下一次刷新
				MusicDanceView.this.postInvalidateDelayed(200);
				synchronized (MusicDanceView.this) {
					// A newer startTimer call replaces timerTask, so an older task that still
					// fires only posts its redraw and ends, which leaves one live chain.
					if (timerTask == this) {
						startTimer();
					}
				}
			}
		};

		timer.schedule(timerTask, 200);
	}

	/**
	 * Returns whether the spectrum animation is switched on.
	 */
	public boolean getSpectrumSwitch() {
		return spectrumSwitch;
	}

	public double getVolume() {
		return volume;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Paints are rebuilt on each draw, and the canvas is kept only so that drawBar can reach
		// it during this call.
		paint = new Paint();
		reflectionPaint = new Paint();
		this.canvas = canvas;
		paint.setColor(Color.BLUE);
		reflectionPaint.setColor(Color.BLUE);
		drawBars();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);

		// When both sizes are zero, the static last size is used instead.
		if (height == 0 && width == 0) {
			width = lastWidth;
			height = lastHeight;
		} else {
			lastWidth = width;
			lastHeight = height;}
		// Integer division: width 400 with 40 bars gives barWidth 10 and gap 1, and any width
		// below 400 px makes the gap 0.
		gap = width / barCount / 10;
		barWidth = width / barCount;
	}

	/**
	 * Sets the maximum volume.
	 * @param volume maximum volume; a quarter of it is used as the scale
	 */
	public void setMaxVolume(int volume) {
		// Integer division stores a quarter, so 40 becomes 10, and inputs below 4 store 0.
		maxVolume = volume/4;
	}

	/**
	 * Switches the spectrum animation on or off.
	 * @param spectrumSwitch true starts the refresh timer, false stops it
	 */
	public void setSpectrumSwitch(boolean spectrumSwitch) {
		Logger.error("====setSpectrumSwitch=="+ spectrumSwitch);
		this.spectrumSwitch = spectrumSwitch;
		if (spectrumSwitch) {
			startTimer();
		} else {
			stopTimer();
		}
	}

	/**
	 * Sets the volume.
	 * @param d raw volume; a quarter of it is stored, at least 1 when positive
	 */
	public void setVolume(double d) {
		// A quarter of the input is kept, and any positive result below 1 is raised to 1, so 2
		// becomes 1 rather than 0.5. With the switch off this still starts the refresh chain,
		// whose frames show only flat bars because drawBar checks the switch.
		volume = d/4;
		if (volume < 1 && volume > 0) {
			volume = 1;
		}
		if (!spectrumSwitch) {
			startTimer();
		}
	}
}
