/*
 * Builds a three-tab home screen in which every tab hosts a BaseActivityGroup, started with an
 * "id" string and an ActivityParameter that names the first activity to show (CheckHomeActivity,
 * CardHomeActivity or ManagerHomeActivity). Each tab indicator is inflated from the same tab-bar
 * layout, and only its label color follows the selection, repainted by the tab-change listener.
 * Activity results that reach this host are passed on to the group behind the tab currently
 * showing.
 */
package so.qaz.card;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

public class MainActivity extends TabActivity {
	
	/**
	 * Assigned in onCreate; onActivityResult dereferences it, so it relies on onCreate having run
	 * first.
	 */
	TabHost mTabHost = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_main);
		
		// Inflated with a null parent, so the view gets its layout params only when the TabHost
		// attaches it as an indicator.
		final View tabitem_check = LayoutInflater.from(MainActivity.this).inflate(R.layout.activity_main_tabbar_item, null);
        final ImageView icon_check = (ImageView) tabitem_check.findViewById(R.id.tab_icon);
        final TextView bg_check = (TextView) tabitem_check.findViewById(R.id.tab_item);
        icon_check.setImageResource(R.drawable.tab_check_item);
        bg_check.setText(R.string.tab_check_item);
        // Only the first label is colored blue up front, because tab 0 is the one selected at
        // start; the other two keep the layout's default color until a tab change repaints them.
        bg_check.setTextColor(this.getResources().getColor(R.color.colorBlue));
        Intent checkIntent = new Intent(this, BaseActivityGroup.class);
        checkIntent.putExtra("id",  "CheckHome");
        // The "id" and "class" extras are the two values each tab hands to BaseActivityGroup;
        // ActivityParameter wraps the Class so it can be stored in the Intent as an extra.
        checkIntent.putExtra("class",  new ActivityParameter(CheckHomeActivity.class));
       
        final View tabitem_card = LayoutInflater.from(MainActivity.this).inflate(R.layout.activity_main_tabbar_item, null);
        final ImageView icon_card = (ImageView) tabitem_card.findViewById(R.id.tab_icon);
        final TextView bg_card = (TextView) tabitem_card.findViewById(R.id.tab_item);
        icon_card.setImageResource(R.drawable.tab_card_item);
        bg_card.setText(R.string.tab_card_item);
        Intent cardIntent = new Intent(this, BaseActivityGroup.class);
        cardIntent.putExtra("id",  "CardHome");
        cardIntent.putExtra("class",  new ActivityParameter(CardHomeActivity.class));
       
        final View tabitem_manager = LayoutInflater.from(MainActivity.this).inflate(R.layout.activity_main_tabbar_item, null);
        final ImageView icon_manager = (ImageView) tabitem_manager.findViewById(R.id.tab_icon);
        final TextView bg_manager = (TextView) tabitem_manager.findViewById(R.id.tab_item);
        icon_manager.setImageResource(R.drawable.tab_manager_item);
        bg_manager.setText(R.string.tab_manager_item);
        Intent managerIntent = new Intent(this, BaseActivityGroup.class);
        managerIntent.putExtra("id",  "ManagerHome");
        managerIntent.putExtra("class",  new ActivityParameter(ManagerHomeActivity.class));

		mTabHost = this.getTabHost();
        // These tags are what getCurrentTabTag returns later, and onActivityResult uses them to
        // look up the embedded activity.
        mTabHost.addTab(mTabHost.newTabSpec("check").setIndicator(tabitem_check).setContent(checkIntent));
        mTabHost.addTab(mTabHost.newTabSpec("card").setIndicator(tabitem_card).setContent(cardIntent));
        mTabHost.addTab(mTabHost.newTabSpec("manager").setIndicator(tabitem_manager).setContent(managerIntent));
        
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Walks every indicator, painting the label of the current index blue and every
				// other label colorDetail; each child must contain a TextView with id tab_item, or
				// the cast and setTextColor fail.
				for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
                    TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(R.id.tab_item);
                    tv.setTextColor(MainActivity.this.getResources().getColor((mTabHost.getCurrentTab() == i) ? R.color.colorBlue : R.color.colorDetail));
                }
			}
		});
        
        mTabHost.setCurrentTab(0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// LocalActivityManager keys embedded activities by tab tag; the cast holds because all
		// three tab intents target BaseActivityGroup. A null result means that tab's activity does
		// not exist yet, and the result is dropped.
		BaseActivityGroup currentActivity = (BaseActivityGroup)getLocalActivityManager().getActivity(mTabHost.getCurrentTabTag());
		if(currentActivity != null){
			currentActivity.onActivityResult(requestCode, resultCode, data);
		}
	}
}
