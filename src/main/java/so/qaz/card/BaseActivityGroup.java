/*
 * Hosts a stack of embedded activities inside one window through LocalActivityManager. On creation
 * it starts the first child from the "class" and "id" extras. Each child started through
 * startSubActivity gets this group in its "parentGroup" extra, has its id pushed onto mIdList, and
 * has its window made the group's content. finishFromSubActivity pops the top child and shows the
 * one beneath, or finishes the group when only the root remains, while back presses and activity
 * results are forwarded to the current child.
 */
package so.qaz.card;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import java.util.ArrayList;

@SuppressWarnings({"deprecation"})
public class BaseActivityGroup extends ActivityGroup {
    // Ids of the shown children in start order; the last entry is the one on screen and the first
    // is the root.
    private ArrayList<String> mIdList = null;

    public BaseActivityGroup() {
        mIdList = new ArrayList<String>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            String id = getIntent().getStringExtra("id");
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>)((ActivityParameter)getIntent().getSerializableExtra("class")).object;
            Intent intent = new Intent(this, cls).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startSubActivity(id, intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        if (getLocalActivityManager().getCurrentActivity() != null) {
            getLocalActivityManager().getCurrentActivity().onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (getLocalActivityManager().getCurrentActivity() != null) {
            ((BaseActivity)getLocalActivityManager().getCurrentActivity()).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void startSubActivity(final String Id, final Intent intent) {
        ActivityParameter data = new ActivityParameter(this);
        intent.putExtra("parentGroup", data);

        // Only a non-null window is recorded, so a failed start leaves mIdList unchanged.
        final Window window = getLocalActivityManager().startActivity(Id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        if (window != null) {
            mIdList.add(Id);

            setContentView(window.getDecorView());
        }
    }

    public void finishFromSubActivity() {
        LocalActivityManager manager = getLocalActivityManager();
        int index = mIdList.size() - 1;

        // Example: with ids [A, B] the index is 1, so B is destroyed and A is shown again; with
        // only [A] the group itself finishes.
        if (index <= 0) {
            finish();
        } else {
            manager.destroyActivity(mIdList.get(index), true);
            mIdList.remove(index);
            index--;
            String id = mIdList.get(index);

            Intent lastIntent = manager.getActivity(id).getIntent();
            // SINGLE_TOP brings back the existing child under that id instead of creating a new
            // one.
            Window newWindow = manager.startActivity(id, lastIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));

            setContentView(newWindow.getDecorView());
        }
    }

    public void finishToRootActivity() {
        // Stops when only the root id remains.
        while (mIdList.size() > 1) {
            finishFromSubActivity();
        }
    }
}
