/*
 * Shows a centred dialog that lists three output photo sizes and saves the one the user taps. The
 * dialog creates a PhotoSizeAdapter, which builds a SettingGroup of the choices, preselects the
 * saved or default value, and draws each choice as a row whose arrow marks the selection. A tap
 * goes through SettingGroup.selectItem to the group's onItemSelected. That method stores the value
 * in the "setting" preferences, posts a SettingChangedEvent, refreshes the rows and closes the
 * dialog.
 */
package com.lorrelio.manly_pro.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorrelio.manly_pro.R;
import com.lorrelio.manly_pro.main.fragment.double_list.WrapContentLinearLayoutManager;
import com.lorrelio.manly_pro.utils.AppContext;
import com.lorrelio.manly_pro.utils.EventBus;
import com.lorrelio.manly_pro.utils.PrefsUtils;

import java.util.ArrayList;
import java.util.List;

public class PhotoSizeDialog extends Dialog {
    /**
     * Set to the most recent dialog built by create.
     */
    private static PhotoSizeDialog instance;

    /**
     * Passed as the width and height by the three-argument constructor.
     */
    private static int defaultWidth = 280;
    private static int defaultHeight = 440;
    private RecyclerView settingRecycler;

    /**
     * Delegates to the full constructor with the default size, then asks the window to blur
     * whatever is behind the dialog.
     */
    public PhotoSizeDialog(Context context, int layoutResID, int themeResId) {
        this(context, layoutResID, defaultWidth, defaultHeight,
                themeResId);
        getWindow()
                .setFlags(
                        WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                        WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    }

    private PhotoSizeAdapter adapter;

    /**
     * The content layout must be set before setupRecycler runs, because that method looks up the
     * recycler view inside this layout.
     */
    public PhotoSizeDialog(Context context, int layoutResID, int width,
                           int height, int theme) {
        super(context, theme);
        setContentView(layoutResID);

        // set window params
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // set width, height and gravity
        float density = getDensity(context);

        // The window wraps its content and sits in the centre of the screen.
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;

        window.setAttributes(params);
        window.setWindowAnimations(R.style.dialogWindowAnim);

        setupRecycler(context);

        init();

    }

    /**
     * Attaches a vertical, non-reversed layout manager and a new adapter, and also keeps the
     * adapter in a field.
     */
    private void setupRecycler(Context context) {
        settingRecycler = (RecyclerView) findViewById(R.id.setting_recycler);
        settingRecycler.setLayoutManager(new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        settingRecycler.setAdapter(adapter = new PhotoSizeAdapter(context));
    }

    private void init() {

    }

    private float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Builds a dialog with the photo-size layout and style that can be closed with back or by
     * touching outside it. The caller still has to call show.
     */
    public static PhotoSizeDialog create(Context context) {
        PhotoSizeDialog dialog = instance = new PhotoSizeDialog(context,
                R.layout.activity_setting_photosize, R.style.MyDialogStyle);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        return dialog;
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Adapter over a single SettingGroup. Each position maps directly to the group's item at that
     * index.
     */
    private class PhotoSizeAdapter extends RecyclerView.Adapter {
        private final Context context;
        private SettingGroup group;

        public PhotoSizeAdapter(Context context) {
            this.context = context;
            // The values are the strings written to and compared with the saved preference. "3072"
            // also serves as the fallback below.
            final List<SettingItem> items = new ArrayList<SettingItem>();
            items.add(new SettingItem("3072",
                    AppContext.getString2(R.string.actualsizewithdesc)));
            items.add(new SettingItem("2048", AppContext.getString2(R.string.mediussize)));
            items.add(new SettingItem("1024", AppContext.getString2(R.string.smallsize)));


            group = new SettingGroup(AppContext.getString2(R.string.collageoutputsize), AppContext.getString2(R.string.photosizecontent), "key_setting_photosize", items) {
                @Override
                public void onItemSelected(SettingItem item) {
                    // Inside this anonymous group, notifyDataSetChanged resolves to the enclosing
                    // adapter and dismiss resolves to the dialog. The value is persisted before
                    // listeners are told and before the rows are redrawn.
                    PrefsUtils.putString2("setting", getKey(), item.getValue());
                    EventBus.getInstance().post(new SettingChangedEvent(getKey(), item.getValue()));
                    setSelected(item);
                    notifyDataSetChanged();
                    dismiss();
                }
            };
            String savedValue = PrefsUtils.getString3("setting",
                    group.getKey());
            // An empty or missing saved value falls back to "3072". For example, a first launch
            // preselects the first row, while a stored "1024" preselects the third.
            String defaultValue = TextUtils.isEmpty(savedValue) ? "3072" : savedValue;

            // If the saved value matches none of the three items, no item is selected.
            for (SettingItem item : items) {
                if (item.getValue().equals(defaultValue)) {
                    group.setSelected(item);
                    break;
                }
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // Type 1 inflates the header layout. This branch is reached only when getItemViewType
            // returns 1.
            if (viewType == 1) {
                View itemView = AppContext.inflate2((Activity) context, R.layout.item_setting_header,
                        parent, false);

                HeaderViewHolder headerViewHolder = new HeaderViewHolder(itemView);
                headerViewHolder.setTitleView((TextView) itemView.findViewById(R.id.setting_title));
                headerViewHolder.setContentView((TextView) itemView.findViewById(R.id.setting_content));
                holder = headerViewHolder;

            } else {
                View itemView = AppContext.inflate2((Activity) context, R.layout.item_setting_checkbox,
                        parent, false);

                final CheckboxViewHolder checkboxViewHolder = new CheckboxViewHolder(itemView);
                checkboxViewHolder.setTextView((TextView) itemView.findViewById(R.id.setting_text));
                checkboxViewHolder.setArrowView(itemView.findViewById(R.id.setting_arrow));
                checkboxViewHolder.setBottomView(itemView.findViewById(R.id.setting_isbottom));

                // The adapter position is read when the click happens, not captured when the
                // holder is created, because a recycled holder moves between positions. With no
                // header row, that position equals the index into the items list.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        group.selectItem(checkboxViewHolder.getAdapterPosition());
                    }
                });
                holder = checkboxViewHolder;

            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                     int position) {
            SettingGroup group = this.group;
            if (holder instanceof HeaderViewHolder) {
                HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                headerViewHolder.getTitleView().setText(group.getTitle());
                headerViewHolder.getContentView().setText(group.getContent());
            } else {
                // The position is used directly as the item index. This holds because no header
                // row comes before the items.
                final SettingItem item = group.getItem(position);

                CheckboxViewHolder checkboxViewHolder = (CheckboxViewHolder) holder;
                checkboxViewHolder.getTextView().setText(item.getLabel());

                // Both visibility states are set, because a recycled row would otherwise keep the
                // arrow state of the row it showed before.
                if (group.isSelected(item)) {
                    checkboxViewHolder.getArrowView().setVisibility(View.VISIBLE);
                } else {
                    checkboxViewHolder.getArrowView().setVisibility(View.GONE);
                }

            }

        }

        @Override
        public int getItemViewType(int position) {
            int viewType = 0;
            // no header row is shown; every row is a checkbox item
            if (group.isHeaderPosition(position)) {
            }
            return viewType;
        }

        @Override
        public int getItemCount() {
            // With the three items this gives 3. A null group gives an empty list.
            return group == null ? 0 : group.getCount();
        }

    }
}
