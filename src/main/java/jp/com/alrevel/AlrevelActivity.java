/*
 * A single screen plays a card-reading toy: tapping the reader image alternates between a closed
 * and an open state, and opening it shows a card-choice dialog and plays an opening sound.
 * onSelectCard receives the tapped choice and stores three resource ids in shared fields: the
 * reader sound, the card sound and the animation image. It then shows the chosen card. The next
 * tap on the reader closes it and plays the reader sound. When that sound finishes, the completion
 * callback shows the animation dialog and plays the card sound. Taps on the reader are disabled
 * from the start of that sequence until the card sound ends.
 */
package jp.com.alrevel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

public class AlrevelActivity extends Activity implements View.OnClickListener
{
	/**
	 * Receives this activity as its click listener in setLayout; its image shows which state the
	 * reader is in.
	 */
	private ImageView imgAlrevel;			// 念写器
	/**
	 * Sized from the screen height in setLayout; hidden until onSelectCard recognises a card, and
	 * hidden again when the reader closes.
	 */
	private ImageView imgCards;				// カードを表示するImageView
	private AlertDialog SelectDlg;			// カード選択ダイアログ
	/**
	 * Holds the view id of the chosen button, not a resource id; 0 means no card is waiting to be
	 * read, and onClick checks for it.
	 */
	private int nSelectCard = 0;			// 選択されたカードのID
	/**
	 * Non-zero only between a recognised selection and the end of the closing reader sound, where
	 * it is reset after MediaPlayer.create has already read it.
	 */
	private int nSoundId = 0;				// 再生される音楽リソースID
	/**
	 * Set to the ordinary read sound for every selection and overridden with the stronger sound
	 * for a few cards.
	 */
	private int nGachaSoundId = 0;			// 念写器の音楽リソース
	/**
	 * Unlike the other card fields, this is cleared only when the card sound finishes, so the
	 * animation dialog keeps a valid image until then.
	 */
	private int nCardImgId = 0;				// アニメーションの画像リソースID
	private Dialog m_AnimDlg = null;		// アニメ用画像を表示するダイアログ

	/**
	 * States stored in nAlrevelMode.
	 */
	private final int MODE_CLOSE = 0;
	/**
	 * onClick only tests for MODE_CLOSE, so MODE_OPEN and MODE_CARDON are both handled as "open"
	 * there; onSelectCard tells them apart only by setting one or the other.
	 */
	private final int MODE_OPEN = 1;
	private final int MODE_CARDON = 2;
	private int nAlrevelMode = MODE_CLOSE;		// 念写器の状態

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 全画面表示にしてタイトルバーを非表示
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Window features must be requested before setContentView adds content, so this call has
		// to stay ahead of the layout inflation below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// メインのレイアウト表示
		setContentView(R.layout.main);
		// Must run after setContentView, because it looks up views from the main layout.
		setLayout();
		
		// カード選択のダイアログを作成
		LayoutInflater inflater = LayoutInflater.from(this);
		// The inflated card-choice layout becomes the body of the selection dialog, so the card
		// buttons live inside SelectDlg rather than in the main screen.
		View layout = inflater.inflate(R.layout.custom_dialog , (ViewGroup) findViewById(R.id.layout_root));
		SelectDlg = new AlertDialog.Builder(this)
			.setTitle("カードを選択")
			.setView(layout)
			.create();
		
		// アニメーション用 ダイアログを設定
		m_AnimDlg = new Dialog(this, R.style.DialogEffect);
		// タイトルバーを非表示
		m_AnimDlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/** レイアウトの調整 */
	private void setLayout(){
	    /** 画面サイズの取得 */
	    DisplayMetrics metrics = new DisplayMetrics();
	    // Only the height is used below, so the card scales with screen height alone.
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);

	    // Scale factor against a 589-pixel-high reference screen; for example, a 1178-pixel
	    // display gives 2.0.
	    float fCalc = metrics.heightPixels / 589.0f;

	    // 念写器
		imgAlrevel = (ImageView)findViewById(R.id.alrevel);
		imgAlrevel.setOnClickListener(this);

	    // カードを表示する場所
		imgCards = (ImageView)findViewById(R.id.cards);
        // With a factor of 2.0 the card becomes 360 pixels high and 246 wide; the int cast
        // truncates fractions.
        imgCards.getLayoutParams().height = (int)(180 * fCalc);
        imgCards.getLayoutParams().width = (int)(123 * fCalc);
		// Starts hidden so that no card appears before one has been chosen.
		imgCards.setVisibility(View.INVISIBLE);
	}
	
	/** クリック検出 */
	@Override
	public void onClick(View v) {
		switch( v.getId() )
		{
		// Only the alrevel view registers this listener.
		case R.id.alrevel:
			// 念写器の部分がクリックされたとき ////////////////////////////////////////
			if( nAlrevelMode == MODE_CLOSE ){
				// 念写器が閉じているとき
				// カード選択ダイアログを表示
				SelectDlg.show();
				// 念写器のモードを切り替え
				nAlrevelMode = MODE_OPEN;
				// 念写器の開いた状態の画像を表示
				imgAlrevel.setImageResource(R.drawable.alrevel_open);
				// 開けるときの音楽を再生
				MediaPlayer mp = MediaPlayer.create(this, R.raw.gacha);
				// The listener is attached right after start; it frees the native player once the
				// opening sound ends.
				mp.start();
				// 再生が終了したら解放
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
					@Override
					public void onCompletion(MediaPlayer m) {
						m.release();
					}
				});
			}else{
				// 念写器が開いているとき
				// モードを閉じるに戻す
				nAlrevelMode = MODE_CLOSE;
				// 念写器の閉じた状態の画像を表示
				imgAlrevel.setImageResource(R.drawable.alrevel_close);
				// カードのImageViewを見えなく
				imgCards.setVisibility(View.INVISIBLE);
				
				// カードが選択されているとき
				// (カードが選択されていない＝アニメーションが終了した)
				if( nSelectCard != 0 && nSoundId != 0 ){
					// Blocks further taps until the read sequence ends. Clicks are re-enabled
					// either in the completion check below or after the card sound finishes.
					imgAlrevel.setClickable(false);
					
					// 念写器の開閉音を再生
					MediaPlayer mp = MediaPlayer.create(this, nGachaSoundId);
					// Plays the reader sound chosen by onSelectCard; the card sound and animation
					// wait until this sound completes.
					mp.start();

					// 再生が終了された時に呼ばれる
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
						// Runs later on the main thread, so it reads the card fields as they are
						// at that moment, not as they were at the tap.
						@Override
						public void onCompletion(MediaPlayer m) {
							// 念写開始

							// カードが選択されていない場合   もしくは   選択されたカードのサウンドIDが0の場合
							if( nSelectCard == 0 || nSoundId == 0 ){
								// No card sound will play, so clicks are restored here rather than
								// in the card-sound callback.
								imgAlrevel.setClickable(true);
							// カードが選択されている場合
							}else{
								// アニメーション用画像が設定されていれば
								if( nCardImgId != 0 ){
									// ImageViewを作成
									ImageView imgView = new ImageView( AlrevelActivity.this );
									// アニメーション用画像を読み込む
									imgView.setImageResource( nCardImgId );
									// ダイアログのViewとImageViewを設定
									m_AnimDlg.setContentView(imgView);
									// ダイアログを表示
									m_AnimDlg.show();
								}
								// サウンドを再生
								MediaPlayer mp_se = MediaPlayer.create(AlrevelActivity.this, nSoundId);
								// The card sound drives the animation's lifetime: the dialog stays
								// up until this player completes.
								mp_se.start();

								// 再生が終了された時に呼ばれる
								mp_se.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
									// Ends the read sequence. dismiss is called even when no
									// animation dialog was shown for this card.
									@Override
									public void onCompletion(MediaPlayer m) {
										// 念写終了

										// アニメーションダイアログを終了
										m_AnimDlg.dismiss();
										nCardImgId = 0;
										// The second of the two points that re-enable reader taps
										// after they were blocked.
										imgAlrevel.setClickable(true);
										m.release();
									}
								});
							}

							// カードに関するリソースIDを初期化
							nSoundId = 0;
							// Clearing the selection makes the next close tap skip the read
							// sequence unless a new card is chosen.
							nSelectCard = 0;
							// Frees the reader-sound player; the card-sound player has already
							// been created and releases itself on completion.
							m.release();
						}
					});
				}
			}
		}
	}
	
	/** カードが選択されたとき呼ばれる */
	public void onSelectCard(View view) {
		// ダイアログを閉じる
		SelectDlg.dismiss();

		// 選択されたボタンのIDによって分岐
		// 再生するサウンドID、カード画像のリソースID、選択されたカードのリソースID、
		// 念写器の開閉サウンドのリソースID、念写器の状態
		
		boolean bSelect = true;
		// Default reader sound for every card; only the cases that reassign it below use the
		// stronger variant.
		nGachaSoundId = R.raw.read;
		// Each recognised button sets the shown card image, a card sound and an animation image.
		// Several cards share the same sound or animation resource, for example card102 reuses
		// card101's sound.
		switch( view.getId() )
		{
		case R.id.card101:
			imgCards.setImageResource(R.drawable.card101);
			nSoundId = R.raw.card101;
			nCardImgId = R.drawable.card101i;
			break;
		case R.id.card102:
			imgCards.setImageResource(R.drawable.card102);
			nSoundId = R.raw.card101;
			nCardImgId = R.drawable.card102i;
			break;
		case R.id.card103:
			imgCards.setImageResource(R.drawable.card103);
			nSoundId = R.raw.card103;
			nCardImgId = R.drawable.card103i;
			break;
		case R.id.card105:
			imgCards.setImageResource(R.drawable.card105);
			nSoundId = R.raw.card103;
			nCardImgId = R.drawable.card105i;
			break;
		case R.id.card106:
			imgCards.setImageResource(R.drawable.card106);
			nSoundId = R.raw.card106;
			nCardImgId = R.drawable.card106i;
			break;
		case R.id.card201:
			imgCards.setImageResource(R.drawable.card201);
			nSoundId = R.raw.card201;
			nCardImgId = R.drawable.card201i;
			break;
		case R.id.card202:
			imgCards.setImageResource(R.drawable.card202);
			nSoundId = R.raw.card202;
			nCardImgId = R.drawable.card201i;
			break;
		case R.id.card203:
			imgCards.setImageResource(R.drawable.card203);
			nSoundId = R.raw.card203;
			nCardImgId = R.drawable.card201i;
			break;
		case R.id.card204:
			imgCards.setImageResource(R.drawable.card204);
			nSoundId = R.raw.card204;
			nCardImgId = R.drawable.card201i;
			break;
		case R.id.card205:
			imgCards.setImageResource(R.drawable.card205);
			nSoundId = R.raw.card205;
			nCardImgId = R.drawable.card201i;
			break;
		case R.id.card301:
			imgCards.setImageResource(R.drawable.card301);
			nSoundId = R.raw.card301;
			nCardImgId = R.drawable.card301i;
			break;
		case R.id.card302:
			imgCards.setImageResource(R.drawable.card302);
			nSoundId = R.raw.card302;
			nCardImgId = R.drawable.card301i;
			break;
		case R.id.card303:
			imgCards.setImageResource(R.drawable.card303);
			nSoundId = R.raw.card303;
			nCardImgId = R.drawable.card301i;
			break;
		case R.id.card304:
			imgCards.setImageResource(R.drawable.card304);
			nSoundId = R.raw.card304;
			nCardImgId = R.drawable.card301i;
			break;
		case R.id.card305:
			imgCards.setImageResource(R.drawable.card305);
			nSoundId = R.raw.card305;
			nCardImgId = R.drawable.card301i;
			break;
		case R.id.card306:
			imgCards.setImageResource(R.drawable.card306);
			nSoundId = R.raw.card306;
			nCardImgId = R.drawable.card306i;
			break;
		case R.id.card307:
			imgCards.setImageResource(R.drawable.card307);
			nSoundId = R.raw.card307;
			nCardImgId = R.drawable.card307i;
			break;
		case R.id.card308:
			imgCards.setImageResource(R.drawable.card308);
			nSoundId = R.raw.card308;
			nCardImgId = R.drawable.card308i;
			break;
		case R.id.card309:
			imgCards.setImageResource(R.drawable.card309);
			nSoundId = R.raw.card309;
			nCardImgId = R.drawable.card309i;
			break;
		case R.id.card310:
			imgCards.setImageResource(R.drawable.card310);
			nSoundId = R.raw.card310;
			nCardImgId = R.drawable.card310i;
			break;
		case R.id.card312:
			imgCards.setImageResource(R.drawable.card312);
			// One of the cards that plays the stronger reader sound (super_read) when the reader
			// closes, replacing the default set at the start of this method.
			nGachaSoundId = R.raw.super_read;
			nSoundId = R.raw.card312;
			nCardImgId = R.drawable.card312i;
			break;
		case R.id.card313:
			imgCards.setImageResource(R.drawable.card313);
			nGachaSoundId = R.raw.super_read;
			nSoundId = R.raw.card312;
			nCardImgId = R.drawable.card312i;
			break;
		case R.id.card314:
			imgCards.setImageResource(R.drawable.card314);
			nGachaSoundId = R.raw.super_read;
			nSoundId = R.raw.card312;
			nCardImgId = R.drawable.card312i;
			break;
		case R.id.card315:
			imgCards.setImageResource(R.drawable.card315);
			nGachaSoundId = R.raw.super_read;
			nSoundId = R.raw.card312;
			nCardImgId = R.drawable.card312i;
			break;
		case R.id.card316:
			imgCards.setImageResource(R.drawable.card316);
			nGachaSoundId = R.raw.super_read;
			nSoundId = R.raw.card312;
			nCardImgId = R.drawable.card312i;
			break;
		case R.id.card401:
			imgCards.setImageResource(R.drawable.card401);
			nSoundId = R.raw.card401;
			nCardImgId = R.drawable.card401i;
			break;
		case R.id.card402:
			imgCards.setImageResource(R.drawable.card402);
			nSoundId = R.raw.card402;
			nCardImgId = R.drawable.card402i;
			break;
		case R.id.card403:
			imgCards.setImageResource(R.drawable.card403);
			nSoundId = R.raw.card403;
			nCardImgId = R.drawable.card403i;
			break;
		case R.id.card404:
			imgCards.setImageResource(R.drawable.card404);
			nSoundId = R.raw.card404;
			nCardImgId = R.drawable.card404i;
			break;
		case R.id.card405:
			imgCards.setImageResource(R.drawable.card405);
			nSoundId = R.raw.card405;
			nCardImgId = R.drawable.card405i;
			break;
		case R.id.card406:
			imgCards.setImageResource(R.drawable.card406);
			nSoundId = R.raw.card406;
			nCardImgId = R.drawable.card406i;
			break;
		case R.id.card408:
			imgCards.setImageResource(R.drawable.card408);
			nSoundId = R.raw.card408;
			nCardImgId = R.drawable.card408i;
			break;
		case R.id.card409:
			imgCards.setImageResource(R.drawable.card409);
			nGachaSoundId = R.raw.super_read;
			nSoundId = R.raw.card409;
			nCardImgId = R.drawable.card409i;
			break;
		case R.id.card501:
			imgCards.setImageResource(R.drawable.card501);
			nSoundId = R.raw.card501;
			nCardImgId = R.drawable.card501i;
			break;
		case R.id.card502:
			imgCards.setImageResource(R.drawable.card502);
			nSoundId = R.raw.card501;
			nCardImgId = R.drawable.card501i;
			break;
		case R.id.card503:
			imgCards.setImageResource(R.drawable.card503);
			nSoundId = R.raw.card501;
			nCardImgId = R.drawable.card501i;
			break;
		case R.id.card504:
			imgCards.setImageResource(R.drawable.card504);
			nSoundId = R.raw.card501;
			nCardImgId = R.drawable.card501i;
			break;
		case R.id.card505:
			imgCards.setImageResource(R.drawable.card505);
			nSoundId = R.raw.card501;
			nCardImgId = R.drawable.card501i;
			break;
		case R.id.card506:
			imgCards.setImageResource(R.drawable.card506);
			nSoundId = R.raw.card506;
			nCardImgId = R.drawable.card506i;
			break;
		case R.id.card513:
			imgCards.setImageResource(R.drawable.card513);
			nSoundId = R.raw.card513;
			nCardImgId = R.drawable.card513i;
			break;
		case R.id.card514:
			imgCards.setImageResource(R.drawable.card514);
			nSoundId = R.raw.card513;
			nCardImgId = R.drawable.card514i;
			break;
		case R.id.card515:
			imgCards.setImageResource(R.drawable.card515);
			nSoundId = R.raw.card513;
			nCardImgId = R.drawable.card515i;
			break;
		case R.id.card516:
			imgCards.setImageResource(R.drawable.card516);
			nSoundId = R.raw.card513;
			nCardImgId = R.drawable.card516i;
			break;
		case R.id.card517:
			imgCards.setImageResource(R.drawable.card517);
			nSoundId = R.raw.card513;
			nCardImgId = R.drawable.card517i;
			break;
		case R.id.card518:
			imgCards.setImageResource(R.drawable.card518);
			nSoundId = R.raw.card513;
			nCardImgId = R.drawable.card518i;
			break;
		case R.id.card519:
			imgCards.setImageResource(R.drawable.card519);
			nGachaSoundId = R.raw.super_read;
			nSoundId = R.raw.card519;
			nCardImgId = R.drawable.card519i;
			break;
		case R.id.card601:
			imgCards.setImageResource(R.drawable.card601);
			nSoundId = R.raw.card601;
			nCardImgId = R.drawable.card601i;
			break;
		case R.id.card602:
			imgCards.setImageResource(R.drawable.card602);
			nSoundId = R.raw.card602;
			nCardImgId = R.drawable.card602i;
			break;
		case R.id.card604:
			imgCards.setImageResource(R.drawable.card604);
			nSoundId = R.raw.card602;
			nCardImgId = R.drawable.card604i;
			break;
		case R.id.card605:
			imgCards.setImageResource(R.drawable.card605);
			nSoundId = R.raw.card605;
			nCardImgId = R.drawable.card605i;
			break;
		case R.id.card701:
			imgCards.setImageResource(R.drawable.card701);
			nSoundId = R.raw.card701;
			nCardImgId = R.drawable.card701i;
			break;
		case R.id.card702:
			imgCards.setImageResource(R.drawable.card702);
			nSoundId = R.raw.card702;
			nCardImgId = R.drawable.card702i;
			break;
		case R.id.card703:
			imgCards.setImageResource(R.drawable.card703);
			nSoundId = R.raw.card703;
			nCardImgId = R.drawable.card703i;
			break;
		case R.id.card704:
			imgCards.setImageResource(R.drawable.card704);
			nSoundId = R.raw.card704;
			nCardImgId = R.drawable.card704i;
			break;
		case R.id.card705:
			imgCards.setImageResource(R.drawable.card705);
			nSoundId = R.raw.card705;
			nCardImgId = R.drawable.card705i;
			break;
		case R.id.card706:
			imgCards.setImageResource(R.drawable.card706);
			nSoundId = R.raw.card706;
			nCardImgId = R.drawable.card706i;
			break;
		case R.id.card707:
			imgCards.setImageResource(R.drawable.card707);
			nSoundId = R.raw.card707;
			nCardImgId = R.drawable.card707i;
			break;
		case R.id.card708:
			imgCards.setImageResource(R.drawable.card708);
			nSoundId = R.raw.card708;
			nCardImgId = R.drawable.card708i;
			break;
		case R.id.card709:
			imgCards.setImageResource(R.drawable.card709);
			nSoundId = R.raw.card709;
			nCardImgId = R.drawable.card709i;
			break;
		case R.id.card710:
			imgCards.setImageResource(R.drawable.card710);
			nSoundId = R.raw.card710;
			nCardImgId = R.drawable.card710i;
			break;
		case R.id.card711:
			imgCards.setImageResource(R.drawable.card711);
			nSoundId = R.raw.card711;
			nCardImgId = R.drawable.card711i;
			break;
		case R.id.card712:
			imgCards.setImageResource(R.drawable.card712);
			nSoundId = R.raw.card712;
			nCardImgId = R.drawable.card712i;
			break;
		case R.id.card713:
			imgCards.setImageResource(R.drawable.card713);
			nSoundId = R.raw.card713;
			nCardImgId = R.drawable.card713i;
			break;
		case R.id.card714:
			imgCards.setImageResource(R.drawable.card714);
			nSoundId = R.raw.card705;
			nCardImgId = R.drawable.card714i;
			break;
		case R.id.card715:
			imgCards.setImageResource(R.drawable.card715);
			nSoundId = R.raw.card706;
			nCardImgId = R.drawable.card714i;
			break;
		case R.id.card716:
			imgCards.setImageResource(R.drawable.card716);
			nSoundId = R.raw.card707;
			nCardImgId = R.drawable.card714i;
			break;
		default:
			// Any view id not listed above counts as no selection and falls to the reset branch
			// below.
			bSelect = false;
		}
		// カードが選択されたとき
		if( bSelect ){
			// MODE_CARDON is still "not closed" for onClick, so the next tap on the reader starts
			// the read sequence.
			nAlrevelMode = MODE_CARDON;
			imgAlrevel.setImageResource(R.drawable.alrevel_open2);
			imgCards.setVisibility(View.VISIBLE);
			// Stored only after a recognised case, so a non-zero value always pairs with a
			// non-zero nSoundId from the same selection.
			nSelectCard = view.getId();
		}else{
			// カードが選択されなかった時
			nAlrevelMode = MODE_CLOSE;
			// Returns the reader to its closed state, matching what a close tap would show.
			imgAlrevel.setImageResource(R.drawable.alrevel_close);
			imgCards.setVisibility(View.INVISIBLE);
			// Plays the plain read sound here, regardless of any stronger sound set earlier.
			MediaPlayer mp_se = MediaPlayer.create(AlrevelActivity.this, R.raw.read);
			mp_se.start();
			// 再生が終了したら解放
			mp_se.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
				@Override
				public void onCompletion(MediaPlayer m) {
					// Frees the player once the sound ends, as the other one-shot players in this
					// class do.
					m.release();
				}
			});
		}
	}

}
