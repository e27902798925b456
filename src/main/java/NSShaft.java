/*
 * Runs a falling-platform game as a MIDlet: a single canvas holds all game, score and sound state,
 * and an integer state field decides how keys, commands, the worker thread and painting behave.
 * Key presses and soft commands move between title, dialog and play states; starting or resuming
 * play launches a thread whose loop scrolls platforms, moves the player and repaints until the
 * state leaves play. The same thread, when started in the sending state, posts the score over HTTP
 * instead. Scores, the sound setting and the last name persist in one record store record, written
 * after each change.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class NSShaft extends MIDlet {

	/**
	 * Created once by startApp; the display is shared so both the canvas and its name-entry
	 * TextBox can switch screens.
	 */
	private static NSShaft.Main main = null;
	private static Display disp;

	/**
	 * Label arrays passed to drawDialog; EMPTY means no edit field or no buttons.
	 */
	private static final String[] EMPTY = new String[0];
	private static final String[] OK = new String[]{"OK"};
	private static final String[] YESNO = new String[]{"はい", "いいえ"};

	private static final String URL = "http://www.ranking-server.example/ez/nsshaft2/ranking.cgi";

	private static final Font SFONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static final Font MFONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

 	/**
 	 * startApp can run again after a pause, so the guard keeps the existing canvas and its state.
 	 */
 	public void startApp() {
		if (main == null) {
			main = new NSShaft.Main(this);
			disp = Display.getDisplay(this);
			disp.setCurrent(main);
		}
	}

	public void pauseApp() {
		// Pausing mid-game goes through the pause command, which sets state 3 so the game loop
		// ends after its current frame.
		if (main.state == 2) {
			main.commandAction(main.commands[3], main);
		}
	}

	public void destroyApp(boolean unc) {}

	public static class Main extends Canvas implements Runnable, CommandListener {

		private final NSShaft app;

		// 端末名(送信用)
		private String platform;

		/**
		 * Milliseconds slept per frame; starts at 80 and is tuned by run during the first 100
		 * ticks.
		 */
		private int frameDelay;

		// 画面状態(0:タイトル、1:リセット確認、2:ゲーム中、3:一時停止、4:ゲームオーバ、5:名前入力、6:名前無し、7:確認、8:送信中、9:送信完了、10:通信エラー)
		private int state;
		// 動的データ
		private int playerX, playerY;	// 自機座標
		private int velY;				// 自機Y方向速度
		private int moveDir;			// プレイヤの移動方向(0: 停止, 1: 右, 2: 左)
		private int ownIdx;				// 乗っている床のインデックス(無い場合は-1)
		private int life;				// ライフ(0-12)
		private int hitTimer;			// ヒットタイマ
		private int platX[], platY[];	// 床の座標
		private int platType[];			// 床のタイプ(0:普通、1:トゲ、2:右ベルトコンベヤ、3:左ベルトコンベヤ)
		private int tick;				// タイマカウント用
		private int depth;				// 深さ
		/**
		 * Pixels the view moves up this frame; also added to depth.
		 */
		private int scroll;
		private int floor;				// 階数
		// 静的データ
		private Image[] images;			// (0:主人公、1:普通、2:トゲ、3:ベルトコンベヤ、4:屋根、5:壁、6:床(背景)、7:ライフ、8:ゲージ、9:数字、10:タイトル、11:床(合成))
		private boolean soundOn;		// 音のオンオフ状態
		private Player players[];		// プレイヤ(0-6:WAV、7:MIDI)
		private int curPlayer;			// 再生中のプレイヤインデックス
		private int scores[];			// スコア(5件分)
		private String scoreNames[];	// 名前(5件分)
		private String playerName;		// 名前(最後に入力したもの)
		private String rankText;		// 結果表示メッセージ
		// その他
		private int dialogFocus;		// ダイアログ選択フォーカス
		private Random rng;				// 乱数
		private Thread thread;
		private long prevTime, currTime;
		private boolean delayFixed;		// スレッド遅延量固定フラグ
		private Command commands[];
		/**
		 * Bit 0 is set while left is held, bit 1 while right is held; keyPressed sets, keyReleased
		 * clears, run reads them each frame.
		 */
		private int keyState;			// キーの状態(bit0-1:左右)

		/**
		 * Order matters: loadData sets soundOn before initTitle picks the sound command, and
		 * images[6] must be loaded before the tiled background is built from it.
		 */
		public Main(NSShaft app) {
			this.app = app;
			platX = new int[6];
			platY = new int[6];
			platType = new int[6];
			images = new Image[12];
			players = new Player[8];
			scores = new int[5];
			scoreNames =  new String[5];
			rng = new Random();
			commands = new Command[7];
			platform = System.getProperty("microedition.platform");
			// A platform name with this hyphenated prefix is rewritten with a space; the result is
			// sent as the hw field when posting a score.
			if (platform.startsWith("au-")) {
				platform = "au " + platform.substring(3);
			}
			frameDelay = 80;
			delayFixed = false;
			// 保存データの読み込み
			loadData();
			// 画像
			for (int i = 0; i < 11; ++i) {
				// A missing image leaves its slot null; the loop covers slots 0 to 10, slot 11 is
				// built below.
				try {
					images[i] = Image.createImage("/"+ i +".png");
				}
				catch (Exception e) {}
			}
			// 床(合成)
			images[11] = Image.createImage(240, 240);
			// Tiles the 80-pixel background 3 by 3 into a 240x240 image so paint can scroll two
			// stacked copies.
			Graphics g = images[11].getGraphics();
			for (int y = 0; y < 3; ++y) {
				for (int x = 0; x < 3; ++x) {
					g.drawImage(images[6], x * 80, y * 80, 0);
				}
			}
			// WAV
			for (int i = 0; i < 7; ++i) {
				// Players 0 to 6 are sound effects; only player 0 is prefetched, the rest are
				// realized, and playSound deallocates whichever player it switches away from.
				try {
					InputStream is = getClass().getResourceAsStream("/"+ i +".wav");
					players[i] = Manager.createPlayer(is, "audio/x-wav");
					if (i == 0) {
						players[i].prefetch();
					}
					else {
						players[i].realize();
					}
				}
				catch (Exception e) {}
			}
			curPlayer = 0;
			// MIDI
			try {
				InputStream is = getClass().getResourceAsStream("/0.mid");
				players[7] = Manager.createPlayer(is, "audio/midi");
				players[7].prefetch();
			}
			catch (Exception e) {}
			// A loop count of -1 makes the background music repeat until stopped.
			players[7].setLoopCount(-1);
			// commands[0] is shown while sound is on and commands[1] while it is off; 2 starts, 3
			// pauses, 4 resumes, 5 advances after game over, 6 confirms the typed name.
			commands[0] = new Command("\u266a\u25cb", Command.SCREEN, 1);
			commands[1] = new Command("\u266a\u00d7", Command.SCREEN, 1);
			commands[2] = new Command("開始", Command.SCREEN, 2);
			commands[3] = new Command("中断", Command.SCREEN, 2);
			commands[4] = new Command("再開", Command.SCREEN, 2);
			commands[5] = new Command("次へ", Command.SCREEN, 2);
			commands[6] = new Command("確定", Command.OK, 1);
			setCommandListener(this);
			initTitle();
		}

		/**
		 * Direction bits are updated in every state; the state-specific branches below then handle
		 * dialogs and shortcuts.
		 */
		public void keyPressed(int keyCode) {
			int gameAction = getGameAction(keyCode);

			// 方向
			if (gameAction == Canvas.LEFT || keyCode == '4') {
				keyState |= (1 << 0);
			}
			else if (gameAction == Canvas.RIGHT || keyCode == '6') {
				keyState |= (1 << 1);
			}

			// ダイアログのカーソル位置
			int cursor;

			// ゲーム開始画面
			if (state == 0) {
				if (gameAction == Canvas.FIRE || keyCode == '5') {
					commandAction(commands[2], this);
				}
				else if (keyCode == '*') {
					try {
						app.platformRequest(URL +"?command=iindex");
					}
					catch (ConnectionNotFoundException e) {}
				}
				else if (keyCode == '#') {
					playSound(4);
					// リセット確認画面へ
					state = 1;
					dialogFocus = 0;
					removeCommand(commands[2]);
					repaint();
				}
			}
			// リセット確認画面
			else if (state == 1) {
				// processDialogEvent returns -1 until FIRE is pressed, then the focused item: 0 is
				// yes and 1 is no.
				cursor = processDialogEvent(keyCode, 2);
				if (cursor == 0) {
					// スコアと名前を初期化
					initData();
					// レコード保存
					saveData();
					// タイトルへ
					initTitle();
				}
				else if (cursor == 1) {
					// タイトルへ
					initTitle();
				}
			}
			// 一時停止画面
			else if (state == 3) {
				if (gameAction == Canvas.FIRE || keyCode == '5') {
					commandAction(commands[4], this);
				}
			}
			// ゲームオーバ画面
			else if (state == 4) {
				if (gameAction == Canvas.FIRE || keyCode == '5') {
					commandAction(commands[5], this);
				}
			}
			// 名前入力画面
			else if (state == 5) {
				cursor = processDialogEvent(keyCode, 2);
				if (cursor == 0) {
					// 入力画面へ
					TextBox tb = new TextBox("", playerName, 8, TextField.ANY);
					tb.setInitialInputMode("UCB_HIRAGANA");
					tb.setCommandListener(this);
					tb.addCommand(commands[6]);
					disp.setCurrent(tb);
				}
				else if (cursor == 1) {
					// Focus 1 is the OK button, since index 0 is the name field; an empty name
					// leads to state 6 instead of saving.
					if (playerName.length() != 0) {
						// ランキング挿入
						for (int i = 0; i < 5; ++i) {
							if (floor > scores[i]) {
								for (int j = 4; j > i; --j) {
									scores[j] = scores[j - 1];
									scoreNames[j] = scoreNames[j - 1];
								}
								scores[i] = floor;
								scoreNames[i] = playerName;
								break;
							}
						}
						// レコード保存
						saveData();
						// 確認画面へ
						playSound(4);
						state = 7;
						dialogFocus = 0;
						repaint();
					}
					else {
						// 名前無し画面へ
						playSound(4);
						state = 6;
						dialogFocus = 0;
						repaint();
					}
				}
			}
			// 名前無し画面
			else if (state == 6) {
				// A one-button dialog, so only index 0 can come back.
				cursor = processDialogEvent(keyCode, 1);
				if (cursor == 0) {
					// 名前入力画面へ
					state = 5;
					dialogFocus = 0;
					repaint();
				}
			}
			// 確認画面、通信エラー画面
			else if (state == 7 || state == 10) {
				cursor = processDialogEvent(keyCode, 2);
				if (cursor == 0) {
					// 送信画面へ
					state = 8;
					repaint();
					thread = new Thread(this);
					thread.start();
				}
				else if (cursor == 1) {
					// タイトルへ
					initTitle();
				}
			}
			// 送信完了画面
			else if (state == 9) {
				cursor = processDialogEvent(keyCode, 1);
				if (cursor == 0) {
					// タイトルへ
					initTitle();
				}
			}
		}

		public void keyReleased(int keyCode) {
			int gameAction = getGameAction(keyCode);

			// 方向
			if (gameAction == Canvas.LEFT || keyCode == '4') {
				keyState &= ~(1 << 0);
			}
			else if (gameAction == Canvas.RIGHT || keyCode == '6') {
				keyState &= ~(1 << 1);
			}
		}

		/**
		 * Moves focus within 0..itemsCount-1, treating right like down and left like up, with a
		 * sound only when focus actually moves; returns the focus on FIRE or 5, otherwise -1.
		 */
		private int processDialogEvent(int keyCode, int itemsCount) {
			int gameAction = getGameAction(keyCode);

			// 下
			if (gameAction == Canvas.DOWN || gameAction == Canvas.RIGHT || keyCode == '6' || keyCode == '8') {
				if (dialogFocus < itemsCount - 1) {
					playSound(5);
					++dialogFocus;
					repaint();
				}
			}
			// 上
			else if (gameAction == Canvas.UP || gameAction == Canvas.LEFT || keyCode == '2' || keyCode == '4') {
				if (dialogFocus > 0) {
					playSound(5);
					--dialogFocus;
					repaint();
				}
			}
			// 中央
			else if (gameAction == Canvas.FIRE || keyCode == '5') {
				playSound(6);
				return dialogFocus;
			}

			return -1;
		}

		public void commandAction(Command c, Displayable d) {
			// 開始
			if (c == commands[2]) {
				// The player starts standing on platform 4: platY[4] is 4*52 = 208, and 180 + 28 =
				// 208 puts the feet on its top; platX[4] = 92 keeps x 106 within its span.
				state = 2;
				// 初期化
				playerX = 106;
				playerY = 180;
				velY = 0;
				moveDir = 0;
				ownIdx = 4;
				life = 12;
				hitTimer = 0;
				for (int i = 0; i < 6; ++i) {
					// x is 8 plus a multiple of 14 from 0 to 168, so the 56-pixel platform ends by
					// x 232, inside the right wall.
					platX[i] = 8 + Math.abs(rng.nextInt()) % 13 * 14;
					platY[i] = i * 52;
					platType[i] = 0;
				}
				platX[4] = 92;	// 中央付近
				tick = 0;
				depth = 0;
				keyState = 0;
				// コマンドを変更
				removeCommand(c);
				addCommand(commands[3]);
				// スレッドを起動
				thread = new Thread(this);
				thread.start();
			}
			// 中断
			else if (c == commands[3]) {
				state = 3;
				// コマンドを変更
				removeCommand(c);
				addCommand(commands[4]);
				// 反映
				repaint();
			}
			// 再開
			else if (c == commands[4]) {
				state = 2;
				// コマンドを変更
				removeCommand(c);
				addCommand(commands[3]);
				// スレッドを起動
				thread = new Thread(this);
				thread.start();
			}
			// 次へ
			else if (c == commands[5]) {
				// 5番目以内か
				if (floor > scores[4]) {
					// 名前入力画面へ
					playSound(4);
					state = 5;
					// With a stored name the OK button is focused; otherwise the name field.
					dialogFocus = (playerName.length() == 0) ? 0 : 1;
					removeCommand(c);
					repaint();
				}
				else {
					// タイトルに戻る
					initTitle();
				}
			}
			// 確定
			else if (c == commands[6]) {
				// 名前を登録
				if (((TextBox)d).getString().length() <= 8) {
					playerName = ((TextBox)d).getString();
				}
				else {
					playerName = ((TextBox)d).getString().substring(0, 8);
				}
				// State stays 5, so the returning canvas shows the name dialog with the new name.
				disp.setCurrent(this);
			}
			// 音
			else if (c == commands[0] || c == commands[1]) {
				// The toggle is saved immediately; background music is only started or stopped
				// during play, other states leave it alone.
				soundOn = !soundOn;
				// レコード保存
				saveData();
				// BGMの制御
				if (state == 2) {
					if (soundOn) {
						try {
							players[7].start();
						}
						catch (MediaException e) {}
					}
					else {
						try {
							players[7].stop();
						}
						catch (MediaException e) {}
					}
				}
				// コマンドを変更
				removeCommand(c);
				addCommand((soundOn) ? commands[0] : commands[1]);
			}
		}

		/**
		 * Removes all seven commands so none from the last state remain, then shows only the sound
		 * toggle and start.
		 */
		private void initTitle() {
			state = 0;
			// コマンドを全消去
			for (int i = 0; i < commands.length; ++i) {
				removeCommand(commands[i]);
			}
			addCommand((soundOn) ? commands[0] : commands[1]);
			addCommand(commands[2]);
			// 反映
			repaint();
		}

		/**
		 * Serves two roles by state: in state 2 it runs the game loop; in state 8 it skips the
		 * loop and posts the score.
		 */
		public void run() {
			// BGMを鳴らす
			if (state == 2 && soundOn) {
				try {
					// Music restarts from the beginning each time the thread starts, including
					// after resume.
					players[7].setMediaTime(0);
					players[7].start();
				}
				catch (MediaException e) {}
			}
			// ゲーム本体
			prevTime = System.currentTimeMillis();
			while (state == 2) {
				// バーチャルキー
				if ((keyState & (1 << 0)) != 0) {
					// 7 pixels per frame; when both bits are set, left wins.
					playerX -= 7;
					moveDir = 2;	// 左
				}
				else if ((keyState & (1 << 1)) != 0) {
					playerX += 7;
					moveDir = 1;	// 右
				}
				else {
					moveDir = 0;
				}
				// ベルトコンベヤ
				if (ownIdx >= 0) {
					// A conveyor shifts a standing player 3 pixels per frame, combining with key
					// movement.
					if (platType[ownIdx] == 2) {
						playerX += 3;
					}
					else if (platType[ownIdx] == 3) {
						playerX -= 3;
					}
				}
				// 壁
				if (playerX < 8) {
					playerX = 8;
				}
				else if (playerX > 204) {	// 240-28-8=204
					playerX = 204;
				}
				// 計算
				++tick;
				// scroll is f(tick) - f(tick-1) with f(t) = (4830+t)*(t+1)/920 in integer
				// division, so depth always equals f(tick) - 5 without rounding drift. Example:
				// tick 1 gives 10 - 5 = 5; around tick 460 it gives 6, so speed rises about one
				// pixel every 460 frames.
				scroll = ((4830 + tick) * (tick + 1) / 920) - ((4830 + (tick - 1)) * tick / 920);
				depth += scroll;
				// Every 105 pixels of depth is one floor, starting at floor 1; depth 210 gives
				// floor 3.
				floor = depth / 105 + 1;
				playerY -= scroll;
				// 床
				for (int i = 0; i < 6; ++i) {
					platY[i] -= scroll;
					// A platform that scrolled to -21 or above moves down 312, which is 6 times
					// the 52-pixel spacing, so the spacing is kept.
					if (platY[i] <= -21) {
						platX[i] = 8 + Math.abs(rng.nextInt()) % 13 * 14;
						platY[i] += 312;	// 画面下へ再配置
						// The spike chance is roughly (tick+600)/6000: about 10% at the start,
						// reaching every platform by tick 5400.
						if (Math.abs(rng.nextInt()) % 6000 < tick + 600) {
							platType[i] = 1;	// トゲ(深さが深くなるに連れて確率増加)
						}
						else {
							int ran = Math.abs(rng.nextInt()) % 16;
							if (ran == 0) {
								platType[i] = 2;	// 右ベルトコンベヤ(16分の1の確率)
							}
							else if (ran == 1) {
								platType[i] = 3;	// 左ベルトコンベヤ(16分の1の確率)
							}
							else {
								platType[i] = 0;	// 普通
							}
						}
					}
				}
				// While standing, the player and platform both moved up by scroll this frame, so
				// they stay aligned unless a check below fails.
				if (ownIdx >= 0) {
					// 画面の一番上まで行くと落下する
					if (playerY <= 0) {
						ownIdx = -1;
						playerY = 1;
						// Downward speed one more than the scroll moves the player clear of the
						// ceiling; the ceiling costs 5 life.
						velY = scroll + 1;
						// ライフを減らす
						life -= 5;
						hitTimer = 2;
						playSound(2);
					}
					else if (platX[ownIdx] + 3 >= playerX + 28 || playerX >= platX[ownIdx] + 56 - 3 || platY[ownIdx] != playerY + 28) {
						// 床から外れたら落下
						ownIdx = -1;
						velY = 2;
					}
				}
				else {
					playerY += velY;
					// 画面の一番上まで行くと落下する
					if (playerY <= 0) {
						playerY = 1;
						velY = scroll + 1;
						// ライフを減らす
						life -= 5;
						hitTimer = 2;
						playSound(2);
					}
					// 速度が下向きの時には当たり判定を行う
					if (velY > 0) {
						for (int i = 0; i < 6; ++i) {
							// X方向の交差を求め、Y方向の交差状態との論理積がとれれば乗っている
							if (platX[i] + 3 < playerX + 28 && playerX < platX[i] + 56 - 3 &&
									platY[i] <= playerY + 28 && playerY - velY + 28 < platY[i]) {
								ownIdx = i;
								playerY = platY[ownIdx] - 28;	// Y座標を補正
								velY = 0;
								// トゲ床
								if (platType[ownIdx] == 1) {
									// ライフを減らす
									life -= 5;
									hitTimer = 2;
									playSound(2);
								}
								else {
									// ライフを増やす
									if (life < 12) {
										++life;
									}
									if (platType[ownIdx] == 0) {
										playSound(0);
									}
									else {
										playSound(1);
									}
								}
								break;
							}
						}
					}
					// 当たらなかったらY方向の速度を上げる
					if (ownIdx < 0) {
						// Gravity alternates 3 and 4 per frame, averaging 3.5.
						velY += 3 + tick % 2;
					}
				}
				// ライフが0
				if (life <= 0) {
					life = 0;
					state = 4;
					// コマンドを変更
					removeCommand(commands[3]);
					addCommand(commands[5]);
				}
				// 画面下へ落下
				else if (playerY - velY >= getHeight()) {
					playSound(3);
					state = 4;
					// コマンドを変更
					removeCommand(commands[3]);
					addCommand(commands[5]);
				}
				// ヒットタイマ
				if (hitTimer > 0) {
					--hitTimer;
					if (hitTimer > 0) {
						disp.vibrate(200);
					}
					else {
						disp.vibrate(0);
					}
				}
				// 反映(同期的に描画)
				repaint();
				// Painting synchronously before the sleep keeps drawing in step with the state
				// just computed.
				serviceRepaints();
				// ウェイト
				try {
					Thread.sleep(frameDelay);
				}
				catch (Exception e) {}
				// フレーム遅延量の調整
				if (!delayFixed) {
					currTime = System.currentTimeMillis();
					if (tick >= 100) {
						delayFixed = true;
					}
					else if (currTime - prevTime > 90) {
						--frameDelay;
					}
					else if (currTime - prevTime < 90) {
						++frameDelay;
					}
					prevTime = currTime;
				}
			}
			// BGMを消す
			if (soundOn) {
				try {
					players[7].stop();
				}
				catch (MediaException e) {}
			}
			// Vibration is stopped on every exit, including the sending path.
			disp.vibrate(0);

			// 送信
			if (state == 8) {
				// The body carries name, floor and platform; the whole response text becomes
				// rankText. Any exception during the exchange leads to state 10, the retry dialog.
				StringBuffer sb = new StringBuffer();
				try {
					HttpConnection con = (HttpConnection)Connector.open(URL, Connector.READ_WRITE, true);
					con.setRequestMethod(HttpConnection.POST);
					con.setRequestProperty("Content-Type", "text/plain");
					OutputStreamWriter osw = new OutputStreamWriter(con.openOutputStream());
					osw.write("command=rec&name="+ playerName +"&score="+ floor +"&hw="+ platform);
					osw.close();
					InputStreamReader isr = new InputStreamReader(con.openInputStream());
					if (isr != null) {
						char buf[] = new char[1];
						while (isr.read(buf) != -1) {
							sb.append(buf);
						}
						isr.close();
					}
					con.close();
					rankText = sb.toString();
					// 成功
					playSound(4);
					state = 9;
				}
				catch (Exception e) {
					// 失敗
					playSound(4);
					state = 10;
					dialogFocus = 0;
				}
				// 反映
				repaint();
			}
		}

		public void paint(Graphics g) {
			// Clears any leftover translation so the steps below start from the screen origin.
			g.translate(-g.getTranslateX(), -g.getTranslateY());

			// 背景クリア
			if (state == 0 || state == 1) {
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			else if (hitTimer != 0) {
				g.setColor(0x800000);
				g.fillRect(0, 0, getWidth(), getHeight());
			}

			// ゲーム起動中
			if (state != 0 && state != 1) {
				// 座標変換
				g.translate((getWidth() / 2 - 120) - g.getTranslateX(), -g.getTranslateY());
				// 背景描画
				if (hitTimer == 0) {
					// -(depth/2)%80 lies between 0 and -79, so the background scrolls at half
					// speed; depth 170 draws copies at -5 and 235.
					g.drawImage(images[11], 0, -(depth / 2) % 80, 0);
					g.drawImage(images[11], 0, -(depth / 2) % 80 + 240, 0);
				}
				// 床描画
				for (int i = 0; i < 6; ++i) {
					if (platType[i] == 1) {
						// Spike platforms are drawn 11 pixels higher than their top coordinate.
						g.drawImage(images[2], platX[i], platY[i] - 11, 0);
					}
					else if (platType[i] == 2) {
						// images[3] holds 14-pixel rows: rows 0 to 3 animate the right conveyor
						// and rows 4 to 7, from y 56, the left one, cycling with tick%4.
						g.drawRegion(images[3], 0, tick % 4 * 14, 56, 14, Sprite.TRANS_NONE, platX[i], platY[i], 0);
					}
					else if (platType[i] == 3) {
						g.drawRegion(images[3], 0, 56 + tick % 4 * 14, 56, 14, Sprite.TRANS_NONE, platX[i], platY[i], 0);
					}
					else {
						g.drawImage(images[1], platX[i], platY[i], 0);
					}
				}
				// 屋根
				g.drawImage(images[4], 8, 0, 0);
				// 壁
				g.drawRegion(images[5], 0, depth % 28, 8, 288, Sprite.TRANS_NONE, 0, 0, 0);
				g.drawRegion(images[5], 8, depth % 28, 8, 288, Sprite.TRANS_NONE, 232, 0, 0);
				// プレイヤ
				if (ownIdx >= 0) {
					if (moveDir == 0) {
						g.drawRegion(images[0], 0, 0, 28, 28, Sprite.TRANS_NONE, playerX, playerY, 0);
					}
					else {
						// Standing sprite rows: 0 when still, 1-2 moving right, 3-4 moving left,
						// alternating each tick.
						g.drawRegion(images[0], 0, (moveDir * 2 + tick % 2 - 1) * 28, 28, 28, Sprite.TRANS_NONE, playerX, playerY, 0);
					}
				}
				else {
					// Falling sprite rows: 5-6 still, 7-8 right, 9-10 left.
					g.drawRegion(images[0], 0, (moveDir * 2 + tick % 2 + 5) * 28, 28, 28, Sprite.TRANS_NONE, playerX, playerY, 0);
				}
				// ライフ背景
				g.drawImage(images[7], 8, 16, 0);
				// ライフ
				g.drawRegion(images[8], 0, 0, life * 6, 16, Sprite.TRANS_NONE, 60, 16, 0);
				g.drawRegion(images[8], 0, 16, (12 - life) * 6, 16, Sprite.TRANS_NONE, 60 + life * 6, 16, 0);
				// 階数
				g.drawRegion(images[9], 0, 160, 16, 16, Sprite.TRANS_NONE, 154 + 8, 16, 0);
				g.drawRegion(images[9], 0, floor / 100 * 16, 16, 16, Sprite.TRANS_NONE, 169 + 8, 16, 0);
				g.drawRegion(images[9], 0, floor / 10 % 10 * 16, 16, 16, Sprite.TRANS_NONE, 182 + 8, 16, 0);
				g.drawRegion(images[9], 0, floor % 10 * 16, 16, 16, Sprite.TRANS_NONE, 195 + 8, 16, 0);
				g.drawRegion(images[9], 0, 176, 16, 16, Sprite.TRANS_NONE, 208 + 8, 16, 0);
				// 一時停止、ゲームオーバ
				if (state == 3 || state == 4) {
					drawDialog(g, new String[]{ (state == 3) ? "     PAUSE     " : "   GAME OVER   " }, EMPTY, EMPTY, 0);
				}
				// 名前入力
				else if (state == 5 || state == 6) {
					// In state 6 a second dialog is painted over the name dialog.
					drawDialog(g, new String[]{"ベスト５にランクイン", "しました!!", "名前を入れてください", "(半角8文字まで)"}, new String[]{playerName}, OK, dialogFocus);
					if (state == 6) {
						drawDialog(g, new String[]{"名前を入力してください"}, EMPTY, OK, 0);
					}
				}
				// 登録確認
				else if (state == 7) {
					drawDialog(g, new String[]{"ただいまの記録を全国", "ランキングに登録しま", "すか？"}, EMPTY, YESNO, dialogFocus);
				}
				// 送信中
				else if (state == 8) {
					drawDialog(g, new String[]{"サーバと通信中...", "記録:地下"+ floor +"階"}, EMPTY, EMPTY, 0);
				}
				// 成功
				else if (state == 9) {
					drawDialog(g, new String[]{"あなたの記録は全国", rankText +"位です", "(過去1週間)"}, EMPTY, OK, 0);
				}
				// 失敗
				else if (state == 10) {
					drawDialog(g, new String[]{"サーバに接続できませ", "んでした", "再送信しますか？"}, EMPTY, YESNO, dialogFocus);
				}
			}
			// タイトル画面
			else {
				g.setFont(MFONT);
				// The title screen is centered on both axes as a 240x240 area.
				g.translate((getWidth() / 2 - 120) - g.getTranslateX(), (getHeight() / 2 - 120) - g.getTranslateY());
				// タイトル
				g.drawImage(images[10], 24, 8, 0);
				// ボックス
				drawBox(g, 38, 81, 164, 112);
				// ビッグ
				g.setColor(0xFFFFFF);
				for (int i = 0; i < 5; ++i) {
					// 順位
					g.drawString(""+ (i + 1), 46, 103 + i * 20, Graphics.LEFT | Graphics.BASELINE);
					// Clips names to 100 pixels from x 46 so they cannot overrun the score column;
					// the clip is reset right after.
					g.setClip(46, 0, 100, 240);
					g.drawString(scoreNames[i], 46 + 16, 103 + i * 20, Graphics.LEFT | Graphics.BASELINE);
					g.setClip(0, 0, getWidth(), getHeight());
					// Scores are printed with three digits, e.g. 7 as B007F, right-aligned at x
					// 194.
					String str = "B"+ scores[i] / 100 +""+ scores[i] / 10 % 10 +""+ scores[i] % 10 +"F";
					g.drawString(str, 194 - (MFONT.stringWidth(str)), 103 + i * 20, Graphics.LEFT | Graphics.BASELINE);
				}
				// スモール
				g.setFont(SFONT);
				g.setColor(0xFFFFFF);
				String str = "＊:全国ランキングを見る";
				g.drawString(str, 120 - (SFONT.stringWidth(str) / 2), 216, Graphics.LEFT | Graphics.BASELINE);
				str = "＃:ハイスコアをクリア　";
				g.drawString(str, 120 - (SFONT.stringWidth(str) / 2), 232, Graphics.LEFT | Graphics.BASELINE);

				// リセット確認
				if (state == 1) {
					drawDialog(g, new String[]{"ハイスコアを初期化し", "ます", "よろしいですか？"}, EMPTY, YESNO, dialogFocus);
				}
			}
		}

		/**
		 * Fills a vertical blue gradient row by row, from 28 up toward 128; at h 112, row 56 has
		 * blue 78. Grey and white outlines follow.
		 */
		private void drawBox(Graphics g, int x, int y, int w, int h) {
			for (int i = 0; i < h; ++i) {
				g.setColor(0, 0, 100 * i / h + 28);
				g.fillRect(x, y + i, w, 1);
			}
			g.setColor(0x808080);
			g.drawRect(x, y, w - 1, h - 1);
			g.setColor(0xFFFFFF);
			g.drawRect(x, y, w - 2, h - 2);
			g.setColor(0xFFFFFF);
			g.drawRect(x + 1, y + 1, w - 2, h - 2);
		}

		/**
		 * Sizes the box from its content: width is the widest message plus 16 (at least 16), and
		 * height is 16 plus fontHeight+4 per message and fontHeight+14 per edit field or button.
		 * It centers at 120,120 of a centered 240x240 area, overriding the caller's translation.
		 * select counts edit fields first, then buttons.
		 */
		private void drawDialog(Graphics g, String[] msgText, String[] editText, String[] selectText, int select) {
			int w = 16, h = 16;
			int buttonWidth = 24;
			int fontHeight = MFONT.getHeight();
			int fontAscent = MFONT.getBaselinePosition();
			// 座標変換
			g.translate((getWidth() / 2 - 120) - g.getTranslateX(), (getHeight() / 2 - 120) - g.getTranslateY());

			// ボックスサイズ
			g.setFont(MFONT);
			for (int i = 0; i < msgText.length; ++i) {
				int newW = 16 + MFONT.stringWidth(msgText[i]);
				if (w < newW) {
					w = newW;
				}
				h += fontHeight + 4;
			}
			for (int i = 0; i < editText.length; ++i) {
				h += fontHeight + 14;
			}
			for (int i = 0; i < selectText.length; ++i) {
				int newW = 24 + MFONT.stringWidth(selectText[i]);
				if (buttonWidth < newW) {
					buttonWidth = newW;
				}
				h += fontHeight + 14;
			}

			// 中央に配置
			int x = 120 - w / 2;
			int y = 120 - h / 2;
			// Text starts 10 pixels below the box top.
			int ty = 8 + 2;

			// ボックス
			drawBox(g, x, y, w, h);

			// メッセージを表示
			g.setColor(0xFFFFFF);
			for (int i = 0; i < msgText.length; ++i) {
				g.drawString(msgText[i], x + 8, y + ty + fontAscent, Graphics.LEFT | Graphics.BASELINE);
				ty += fontHeight + 4;
			}
			// 名前編集ボックスを表示
			for (int i = 0; i < editText.length; ++i) {
				g.setColor(0x000000);
				g.fillRect(x + 8, y + ty + 2, w - 16, fontHeight + 8);
				// The focused field gets a double yellow border.
				if (select == i) {
					g.setColor(0xFFFF00);
					g.drawRect(x + 8, y + ty + 2, w - 8 * 2 - 1, fontHeight + 8 - 1);
					g.drawRect(x + 8 - 1, y + ty + 1, w - 8 * 2 + 1, fontHeight + 8 + 1);
				}
				else {
					g.setColor(0xFFFFFF);
					g.drawRect(x + 8, y + ty + 2, w - 8 * 2 - 1, fontHeight + 8 - 1);
				}
				g.setColor(0xFFFFFF);
				g.drawString(editText[i], x + 8 + 4, y + ty + fontAscent + 6, Graphics.LEFT | Graphics.BASELINE);
				ty += fontHeight + 14;
			}
			// ボタンを表示
			for (int i = 0; i < selectText.length; ++i) {
				g.setColor(0xFFFFFF);
				g.drawRect(120 - buttonWidth / 2, y + ty + 2, buttonWidth - 1, fontHeight + 8 - 1);
				// The focused button is filled yellow with black text; every button shares the
				// widest label's width plus 24.
				if (select == editText.length + i) {
					g.setColor(0xFFFF00);
					g.fillRect(120 - buttonWidth / 2 + 1, y + ty + 3, buttonWidth - 2, fontHeight + 8 - 2);
					g.setColor(0x000000);
				}
				g.drawString(selectText[i], 120 - MFONT.stringWidth(selectText[i]) / 2, y + ty + fontAscent + 6, Graphics.LEFT | Graphics.BASELINE);
				ty += fontHeight + 14;
			}
		}

		/**
		 * Only one effect player is active: it is stopped, deallocated if a different sound is
		 * requested, then the chosen one rewinds and starts. Nothing plays while sound is off, and
		 * media errors are ignored.
		 */
		private void playSound(int sound) {
			if (soundOn) {
				try {
					// 停止
					players[curPlayer].stop();
					// 現在の音とインデックスが異なっていれば現在のを消し替える
					if (curPlayer != sound) {
						players[curPlayer].deallocate();
						curPlayer = sound;
					}
					// 再生
					players[curPlayer].setMediaTime(0);
					players[curPlayer].start();
				}
				catch (MediaException e) {}
			}
		}

		private void loadData() {
			try {
				// RMS
				RecordStore rs = RecordStore.openRecordStore("2.0.0", false);
				byte[] buf;
				try {
					buf = rs.getRecord(1);
				}
				finally {
					// Closes the store even when reading the record fails.
					rs.closeRecordStore();
				}
				ByteArrayInputStream is = new ByteArrayInputStream(buf);
				DataInputStream dis = new DataInputStream(is);
				// Record layout, which must match saveData: sound flag, then five pairs of int
				// score and UTF name, then the last entered name.
				soundOn = dis.readBoolean();
				for (int i = 0; i < 5; ++i) {
					scores[i] = dis.readInt();
					scoreNames[i] = dis.readUTF();
				}
				playerName = dis.readUTF();
				is.close();
			}
			catch (Exception e) {
				// 記録が無いか読めなければ初期値
				soundOn = true;
				// Any read failure, such as a missing or short record, resets everything to
				// defaults and writes them back.
				initData();
				playerName = "";
				// RMS
				saveData();
			}
		}

		private void saveData() {
			try {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(os);
				dos.writeBoolean(soundOn);
				for (int i = 0; i < 5; ++i) {
					dos.writeInt(scores[i]);
					dos.writeUTF(scoreNames[i]);
				}
				dos.writeUTF(playerName);
				os.close();
				byte[] buf = os.toByteArray();
				// RMS
				RecordStore rs = RecordStore.openRecordStore("2.0.0", true);
				// The first save adds the record, which is record 1 in a new store; later saves
				// overwrite record 1. Save errors are ignored.
				if (rs.getNumRecords() == 0) {
					rs.addRecord(buf, 0, buf.length);
				}
				else {
					rs.setRecord(1, buf, 0, buf.length);
				}
				rs.closeRecordStore();
			}
			catch (Exception e) {}
		}

		private void initData() {
			for (int i = 0; i < 5; ++i) {
				// Defaults are 50, 40, 30, 20 and 10, with placeholder names.
				scores[i] = (5 - i) * 10;
				scoreNames[i] = "--------";
			}
		}
	}
}
