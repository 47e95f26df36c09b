/*
 * Runs a two-choice questionnaire. Questions are fetched from the services layer and shown one per
 * page in a ViewPager, next to a horizontal bar of numbered markers that tracks which pages have
 * an answer. Work moves through a Handler in a fixed order: LOAD_QUESTIONS fetches the list,
 * SHOW_QUESTIONS builds the bar and the pager adapter once the list arrives, and GOTO_TIMELINE
 * runs after the answers are saved. The activity and the static ObjectFragment pages share static
 * state: the answer map, keyed by zero-based question index and holding "A" or "B", plus the
 * pager, the submit view and the highlighted marker.
 */
package com.dalviza.avalable.ui.activity.m;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalviza.avalable.AvalableApplication;
import com.dalviza.avalable.model.QuestionsItem;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.n.PublicTimelineActivity;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;
import com.dalviza.avalable.view.ButtonPlus;
import com.dalviza.avalable.view.DialogBulder;
import com.dalviza.avalable.view.TextViewPlus;

import java.util.List;

public class MatchTestActivity extends FragmentActivity {
	private static final String TAG = "MatchTestActivity";
	/**
	 * Message codes dispatched by the handler built in onCreate.
	 */
	final int LOAD_QUESTIONS = 100;
	final int SHOW_QUESTIONS = 101;
	final int GOTO_TIMELINE = 103;
	static int currentPageNo;
	/**
	 * Marker in the number bar for the page on screen. It starts as marker 1 in showQuestions and
	 * is moved by onPageSelected; the fragments' answer handlers restyle whatever it points at.
	 */
	static TextViewPlus currentChoiceNo;
	
	/**
	 * Static so the static fragment class can read and write it. Its size equals the number of
	 * distinct questions answered, which is what the submit checks compare against the question
	 * count.
	 */
	private static SparseArray<String> answerList = new SparseArray<String>();
	
	HorizontalScrollView choiceNoScroll;
	LinearLayout choiceNoLayout;
	static View buttonSubmit;
	MatchCollectionPagerAdapter adapter;
	static ViewPager mViewPager;
	Handler handler;
	List<QuestionsItem> questionsList;
	private AnimationDrawable animation;
	private Dialog dialog;
	protected AvalableApplication APP;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.match_test);
		// The static map outlives any one activity instance, so answers from an earlier run are
		// dropped here.
		answerList.clear();

		APP = (AvalableApplication) getApplication();
		// Marks profile creation as being at the match test step; the submit callback removes this
		// key once the answers are saved.
		APP.setDBString("CreateProfile_Action", "matchTest");
		APP.getServices().resetToken();

		choiceNoLayout = (LinearLayout) findViewById(R.id.choiceNoLayout);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		choiceNoScroll = (HorizontalScrollView) findViewById(R.id.choiceNoScroll);
		buttonSubmit = findViewById(R.id.buttonSubmit);

		// Created on the main thread, so every message is handled there; service callbacks post
		// codes here so the view work runs on that thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case LOAD_QUESTIONS:
					loadQuestions();
					break;
				case SHOW_QUESTIONS:
					showQuestions();
					break;
				case GOTO_TIMELINE:
					gotoTimeline();
					break;
				}
			}
		};
		DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
		final int screenWidth = displaymetrics.widthPixels;

		// No adapter is set until SHOW_QUESTIONS, so no page can be selected before questionsList
		// is filled.
		handler.sendEmptyMessage(LOAD_QUESTIONS);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				currentPageNo = page;

				View currentPage = null;
				String answerPage = null;
				// Marker i in choiceNoLayout belongs to page i, because showQuestions adds them in
				// order. Markers with no stored answer get their number back in the plain style,
				// which clears the selected style from the page just left.
				for (int i = 0; i < questionsList.size(); i++) {
					String answer = answerList.get(i);
					Log.i("MatchTestActivity" + "page = " + i, "answer="
							+ answer);
					View view = choiceNoLayout.getChildAt(i);
					TextViewPlus choiceNo = (TextViewPlus) view.findViewById(R.id.choiceNo);
					if (i == page) {
						currentChoiceNo = choiceNo;
						currentPage = view;
						answerPage = answer;
					}
					if (Utils.empty(answer) || "null".equals(answerPage)) {
						choiceNo.setText(i + 1 + "");
						choiceNo.setBackgroundResource(R.drawable.match_test_bar_item);
					}
				}
				// An unanswered selected page shows its one-based number in the selected style,
				// e.g. page 2 shows "3"; answered markers keep the ok style set by the fragment.
				if (Utils.empty(answerPage) || "null".equals(answerPage)) {
					currentChoiceNo.setText(page + 1 + "");
					currentChoiceNo.setBackgroundResource(R.drawable.match_test_bar_item_selected);
				}
				
				Log.i(TAG, "==============" + answerPage + "---" + answerList.size());

				// Center the selected number in the scroll bar
				int x = currentPage.getLeft() - (screenWidth / 2)
						+ (currentPage.getWidth() / 2);
				// With a 1080-pixel screen and a marker at left 900 and width 120, x = 900 - 540 +
				// 60 = 420, which puts the marker's middle at the screen's middle.
				choiceNoScroll.smoothScrollTo(x, 0);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

		});
	}

	/**
	 * Shows the loading dialog and asks the service for the questions; the dialog is dismissed at
	 * the end of showQuestions.
	 */
	private void loadQuestions() {
		ServicesCallback<List<QuestionsItem>> callback = new ServicesCallback<List<QuestionsItem>>(
				MatchTestActivity.this) {
			@Override
			public void onComplete(List<QuestionsItem> result) {
				questionsList = result;
				handler.sendEmptyMessage(SHOW_QUESTIONS);
			}
		};
		showLoading();
		APP.getServices().matchQuestion(callback);
	}

	private void showQuestions() {
		// The loop is one-based so i is the marker label; page = i - 1 maps it back to the pager
		// index.
		for (int i = 1; i <= questionsList.size(); i++) {
			View view = getLayoutInflater().inflate(R.layout.match_test_item, null);

			final TextViewPlus choiceNo = (TextViewPlus) view.findViewById(R.id.choiceNo);
			choiceNo.setText(i + "");
			
			// The first marker gets a leading margin and the selected style, and becomes
			// currentChoiceNo because the pager opens on page 0.
			if (i == 1) {
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) choiceNo.getLayoutParams();  
				param.setMargins(((int) getResources().getDimension(R.dimen.default_padding)), 0, 0, 0);
				choiceNo.setLayoutParams(param);
				
				choiceNo.setBackgroundResource(R.drawable.match_test_bar_item_selected);
				currentChoiceNo = choiceNo;
			}
			// The last marker hides its connecting line and gets a trailing margin; with a single
			// question, both this branch and the first-marker branch apply to the same marker.
			if (i == questionsList.size()) {
				view.findViewById(R.id.choiceLine).setVisibility(View.GONE);
				
				LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) choiceNo.getLayoutParams();  
				param.setMargins(0, 0, ((int) getResources().getDimension(R.dimen.default_padding)), 0);
				choiceNo.setLayoutParams(param);
			}
			choiceNoLayout.addView(view);
			// Copied into a final local so each click listener jumps to its own page.
			final int page = i - 1;
			choiceNo
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mViewPager.setCurrentItem(page);
						}
					});
		}
		

		// The adapter gets the same static answer map, so rebuilt pages can see answers made
		// earlier.
		adapter = new MatchCollectionPagerAdapter(this, questionsList, answerList);
		mViewPager.setAdapter(adapter);
		dismissLoading();
	}

	/**
	 * FragmentStatePagerAdapter may destroy off-screen pages and call getItem again, so each page
	 * gets a fresh ObjectFragment whose arguments carry everything it shows.
	 */
	class MatchCollectionPagerAdapter extends FragmentStatePagerAdapter {
		List<QuestionsItem> matchQuestionList;
		SparseArray<String> answerList;
		Activity activity;

		public MatchCollectionPagerAdapter(Activity activity,
				List<QuestionsItem> matchQuestionList, 
				SparseArray<String> answerList) {
			super(getSupportFragmentManager());
			this.matchQuestionList = matchQuestionList;
			this.answerList = answerList;
			this.activity = activity;
		}

		@Override
		public Fragment getItem(int i) {
			ObjectFragment fragment = new ObjectFragment();
			Bundle args = new Bundle();
			QuestionsItem item = matchQuestionList.get(i);
			args.putInt(ObjectFragment.QUESTIONS_IDX, i);
			args.putString(ObjectFragment.QUESTIONS, item.getQuestion());
			args.putString(ObjectFragment.ANSWER_FIRST, item.getAnswerFirst());
			args.putString(ObjectFragment.ANSWER_SECOND, item.getAnswerSecond());
			args.putInt(ObjectFragment.QUESTIONS_ALL, matchQuestionList.size());

			fragment.setArguments(args);
			fragment.setActivity(activity);

			return fragment;
		}

		@Override
		public int getCount() {
			return matchQuestionList.size();
		}

		@Override
		public CharSequence getPageTitle(int i) {
			return "";
		}
	}

	// Instances of this class are fragments representing a single
	// object in our collection.
	public static class ObjectFragment extends Fragment {
		public static final String QUESTIONS_IDX = "index";
		public static final String QUESTIONS = "questions";
		public static final String ANSWER_FIRST = "answerFirst";
		public static final String ANSWER_SECOND = "answerSecond";
		public static final String QUESTIONS_ALL = "questions_all";
		
		/**
		 * Total number of questions, read from the arguments and compared with the answer map's
		 * size to decide when the submit view changes style.
		 */
		int questionCount;
		
		Activity activity;

		public void setActivity(Activity activity) {
			this.activity = activity;
		};

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// The last two arguments ensure LayoutParams are inflated
			// properly.
			View rootView = inflater.inflate(
					R.layout.match_test_questions_item, container, false);
			Bundle args = getArguments();

			final LinearLayout answerTop = (LinearLayout) rootView.findViewById(R.id.answerTop);
			final LinearLayout answerBottom = (LinearLayout) rootView.findViewById(R.id.answerBottom);
			final ButtonPlus answerA = (ButtonPlus) rootView.findViewById(R.id.answerA);
			final ButtonPlus answerB = (ButtonPlus) rootView.findViewById(R.id.answerB);
			final ButtonPlus answerFirst = (ButtonPlus) rootView.findViewById(R.id.answerFirst);
			final ButtonPlus answerSecond = (ButtonPlus) rootView.findViewById(R.id.answerSecond);

			final int index = args.getInt(QUESTIONS_IDX);
			questionCount = args.getInt(QUESTIONS_ALL);
			// A page that the fragment manager restores (after a rotation) never went through getItem.
			activity = getActivity();
			
			((TextViewPlus) rootView.findViewById(R.id.questions)).setText(args.getString(QUESTIONS));
			answerFirst.setText(args.getString(ANSWER_FIRST));
			answerSecond.setText(args.getString(ANSWER_SECOND));
			
			// Pages that scrolled out are destroyed and rebuilt, so the stored answer is read back
			// here to restore its highlight. The number bar is left alone: the page may be rebuilt
			// off screen while another number is selected.
			final String answer = answerList.get(index);
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Any stored value other than "A" gets the B highlight; an empty value leaves
					// the layout's default backgrounds.
					if (!Utils.empty(answer)) {
						if ("A".equals(answer)) {
							answerTop.setBackgroundResource(R.drawable.boarder_top_gray);
							answerBottom.setBackgroundResource(R.drawable.boarder_bottom);
						} else {
							answerTop.setBackgroundResource(R.drawable.boarder_top);
							answerBottom.setBackgroundResource(R.drawable.boarder_bottom_gray);
						}
					}
				}
			});

			
			// Each choice has two tappable views sharing one listener: answerA and answerFirst
			// record "A", answerB and answerSecond record "B".
			View.OnClickListener answerAListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							setAnswerABG(index, answerTop, answerBottom);
							
							if (mViewPager.getCurrentItem() + 1 <= mViewPager.getAdapter().getCount()) {
								Handler handlerTime = new Handler();
								Runnable runnable=new  Runnable() {
							        public void run() {
							        	mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
							        }
							    };
							    // After a 200 ms pause that leaves the highlight visible, the
							    // pager moves one page ahead; ViewPager clamps the index, so on
							    // the last page it stays put.
							    handlerTime.postDelayed(runnable, 200);
							}
						}
					});
				}
			};
			
			View.OnClickListener answerBListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							setAnswerBBG(index, answerTop, answerBottom);
							
							if (mViewPager.getCurrentItem() + 1 <= mViewPager.getAdapter().getCount()) {
								Handler handlerTime = new Handler();
								Runnable runnable=new  Runnable() {
							        public void run() {
							        	mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
							        }
							    };
							    handlerTime.postDelayed(runnable, 200);
							}
						}
					});
				}
			};
			
			answerA.setOnClickListener(answerAListener);
			answerFirst.setOnClickListener(answerAListener);
			
			answerB.setOnClickListener(answerBListener);
			answerSecond.setOnClickListener(answerBListener);
			
			return rootView;
		}

		/**
		 * Records "A" for this index, highlights the page and marks currentChoiceNo as answered.
		 * This relies on currentChoiceNo pointing at the tapped page's marker. A second tap on the
		 * same question overwrites the value, so the size grows only with new questions: with 10
		 * questions, the tenth distinct answer gives size 10 and switches the submit background.
		 */
		private void setAnswerABG(int index, final LinearLayout answerTop, final LinearLayout answerBottom) {
			Log.i(TAG, "setAnswerABG=" + index);
			answerList.put(index, "A");
			answerTop.setBackgroundResource(R.drawable.boarder_top_gray);
			answerBottom.setBackgroundResource(R.drawable.boarder_bottom);
			currentChoiceNo.setText("");
			currentChoiceNo.setBackgroundResource(R.drawable.match_test_bar_item_ok);
			
			if (answerList.size() == questionCount) {
				buttonSubmit.setBackgroundResource(R.drawable.topbar_btn_post);
			}
		}

		/**
		 * Same steps as setAnswerABG, storing "B" with the two highlights swapped.
		 */
		private void setAnswerBBG(int index, final LinearLayout answerTop, final LinearLayout answerBottom) {
			Log.i(TAG, "setAnswerBBG=" + index);
			answerList.put(index, "B");
			answerTop.setBackgroundResource(R.drawable.boarder_top);
			answerBottom.setBackgroundResource(R.drawable.boarder_bottom_gray);
			currentChoiceNo.setText("");
			currentChoiceNo.setBackgroundResource(R.drawable.match_test_bar_item_ok);
			
			if (answerList.size() == questionCount) {
				buttonSubmit.setBackgroundResource(R.drawable.topbar_btn_post);
			}
		}

	}
	
	
	// ============Submit=====================
	private void submitMatchTest() {
		ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(MatchTestActivity.this) {
			@Override
			public void onComplete(Boolean result) {
				// The step marker is removed only after the save succeeds, before the handler
				// moves on to the timeline.
				APP.removeDBKey("CreateProfile_Action");
				handler.sendEmptyMessage(GOTO_TIMELINE);
			}
		};

		Log.i(TAG, "submit match test = " + answerList.size());

		// Joins the answers in question order: A, B, A becomes "A,B,A," and the trailing comma is
		// cut before sending. With zero questions the string stays empty and nothing is sent.
		String answers = "";
		for (int i = 0; i < questionsList.size(); i++) {
			answers += answerList.get(i) + ",";
		}
		Log.i(TAG, "submit match test = " + answers);
		if (!Utils.empty(answers)) {
			showLoading();
			APP.getServices().saveMatchQuestion(
					answers.substring(0, answers.length() - 1), callback);
		}
	}

	private void gotoTimeline() {
		// The user id and token are read before clearAllDBKey wipes the store, then written back
		// so the session survives the reset.
		String userId = APP.getDBString("user_id");
		String token = APP.getDBString("token");
		APP.clearAllDBKey();
		APP.setDBString("user_id", userId);
		APP.setDBString("token", token);
		APP.setDBBoolean("NEW_NOTIFICAION", true);
		APP.getServices().wakeup();
		
		dismissLoading();
		// The activity stack is cleared before moving on, so back does not return to the test.
		APP.clearStack();
		APP.nextNotBack(MatchTestActivity.this, new Intent(MatchTestActivity.this, PublicTimelineActivity.class));
	}

	public void onButtonClick(View v) {
		switch (v.getId()) {
		case R.id.buttonBack:
			APP.back(MatchTestActivity.this);
			break;
		case R.id.buttonSubmit:
			// Submit proceeds only when every question has an answer; otherwise the tap does
			// nothing.
			if (answerList.size() == questionsList.size()) {
				submitMatchTest();
			}
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	// -----------loading----------------
	/**
	 * show loading background and loading image
	 * 
	 */
	public void showLoading() {
		// The dialog and its animation are built once and reused; the show listener starts the
		// looping animation each time the dialog appears.
		if (dialog == null) {
			dialog = DialogBulder.create(this, R.layout.dialog_loading);
			ImageView view = (ImageView) dialog.findViewById(R.id.loadingImage);
			animation = (AnimationDrawable) view.getDrawable();
			animation.setOneShot(false);
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dlg) {
					animation.start();
				}
			});
		}
		if (!dialog.isShowing()) {
			dialog.show();
		}

	}

	public void dismissLoading() {
		// Does nothing when the dialog was never created or is already hidden, so it can be called
		// unconditionally.
		if ((dialog != null) && dialog.isShowing()) {
			animation.stop();
			dialog.dismiss();
		}
	}
}
