/*
 * Shows a two-tab screen, one page for video and one for sound, where the user picks classes of
 * the current course to download. Both pages are built from the same layouts and the same adapter
 * type. Each adapter is backed by a list of per-row LiveData taken from the content data of
 * DownloadSelectViewModel. Row clicks and the bulk buttons go to the view model, and the view
 * model's list LiveData then refresh the adapters. A download count from DownloadManager drives a
 * badge on both pages and triggers a reload of the sound list. The right button prepares manager
 * data and then opens DownloadManagerActivity.
 */
package com.lanvitec.metis.download.view;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.lanvitec.metis.download.DownloadManager;
import com.lanvitec.metis.download.R;
import com.lanvitec.metis.download.model.UIClassModel;
import com.lanvitec.metis.download.viewmodel.DownloadSelectViewModel;

import java.util.ArrayList;
import java.util.List;

import moe.zenvezo.common.ui.RecycleViewDivider;
import moe.zenvezo.common.utils.NetworkUtils;
import moe.zenvezo.common.widget.AvalonViewPager;

public class DownloadSelectActivity extends AppCompatActivity {

    /**
     * Assigned at the start of initView; every listener and observer registered there reads it.
     */
    DownloadSelectViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_select);

        initCustomActionBar();

        initView();
    }

    /**
     * Runs once from onCreate. Every LiveData observer here uses this activity as lifecycle owner,
     * so all of them are dropped when the activity is destroyed.
     */
    void initView() {
        viewModel = ViewModelProviders.of(this).get(DownloadSelectViewModel.class);

        TabLayout tabLayout = findViewById(R.id.download_info_tabLayout);
        AvalonViewPager viewPager = findViewById(R.id.download_info_viewPager);
        viewPager.setEnableScroll(false);

        LayoutInflater inflater = getLayoutInflater();
        // Both pages are inflated up front without a parent and kept in pageViews. The pager
        // adapter only adds and removes these same instances, so a page keeps its state when the
        // tab changes.
        View videoView = inflater.inflate(R.layout.pager_download_select_video, null);
        View soundView = inflater.inflate(R.layout.pager_download_select, null);

        // The tabs take their labels from getPageTitle of the adapter set below.
        tabLayout.setupWithViewPager(viewPager);

        final List<View> pageViews = new ArrayList<>();
        pageViews.add(videoView);
        pageViews.add(soundView);
        final List<String> pageTitles = new ArrayList<>();
        pageTitles.add("视频");
        pageTitles.add("音频");

        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the boxed position as the page key, so the key is parsed
                // back to an index; for example, key 1 matches only the sound page.
                return view == pageViews.get(Integer.parseInt(object.toString()));
            }

            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public void destroyItem( ViewGroup container, int position, Object object) {
                // Removes the view by position, mirroring the addView in instantiateItem.
                container.removeView(pageViews.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pageViews.get(position));
                return position;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return pageTitles.get(position);
            }
        });

        //videoPage view初始化
        final RecyclerView recyclerViewVideo = videoView.findViewById(R.id.download_select_recyclerview);
        LinearLayoutManager layoutManagerVideo = new LinearLayoutManager(this);
        layoutManagerVideo.setOrientation(LinearLayoutManager.VERTICAL); //垂直显示,即竖向

        recyclerViewVideo.setLayoutManager(layoutManagerVideo);   //设置显示
        recyclerViewVideo.setItemAnimator(new DefaultItemAnimator()); //设置动画
        recyclerViewVideo.addItemDecoration(new RecycleViewDivider(this,LinearLayoutManager.HORIZONTAL,1, getResources().getColor(android.R.color.darker_gray)));
        // Starts from whatever list the LiveData holds now; the observer below replaces it with
        // each later list.
        final DownloadSelectAdapter videoAdapter = new DownloadSelectAdapter(viewModel.getContentData().getSelectVideoList().getValue());
        recyclerViewVideo.setAdapter(videoAdapter);

        viewModel.getContentData().getSelectVideoList().observe(this, videoAdapter::setData);

        //列表选择按钮
        Button btnType1 = videoView.findViewById(R.id.download_select_btn1);
        Button btnType2 = videoView.findViewById(R.id.download_select_btn2);
        Button btnType3 = videoView.findViewById(R.id.download_select_btn3);

        // Each button stores a fixed type code (2, 3 or 4) in the content data, and the type
        // observer below restyles the buttons.
        btnType1.setOnClickListener(e -> viewModel.getContentData().setSelectVideoType(2));
        btnType2.setOnClickListener(e -> viewModel.getContentData().setSelectVideoType(3));
        btnType3.setOnClickListener(e -> viewModel.getContentData().setSelectVideoType(4));

        viewModel.getContentData().getSelectVideoType().observe(this, type -> {
            // The button whose code matches is drawn selected with white text, and the other two
            // get the plain background and 0xff029eff text; for example, type 3 highlights
            // btnType2 only. A code outside 2 to 4 leaves the styles unchanged.
            switch (type) {
                case 2:
                    btnType1.setBackgroundResource(R.drawable.bg_type_button_selected);
                    btnType2.setBackgroundResource(R.drawable.bg_type_button);
                    btnType3.setBackgroundResource(R.drawable.bg_type_button);
                    btnType1.setTextColor(Color.WHITE);
                    btnType2.setTextColor(0xff029eff);
                    btnType3.setTextColor(0xff029eff);
                    break;
                case 3:
                    btnType1.setBackgroundResource(R.drawable.bg_type_button);
                    btnType2.setBackgroundResource(R.drawable.bg_type_button_selected);
                    btnType3.setBackgroundResource(R.drawable.bg_type_button);
                    btnType1.setTextColor(0xff029eff);
                    btnType2.setTextColor(Color.WHITE);
                    btnType3.setTextColor(0xff029eff);
                    break;
                case 4:
                    btnType1.setBackgroundResource(R.drawable.bg_type_button);
                    btnType2.setBackgroundResource(R.drawable.bg_type_button);
                    btnType3.setBackgroundResource(R.drawable.bg_type_button_selected);
                    btnType1.setTextColor(0xff029eff);
                    btnType2.setTextColor(0xff029eff);
                    btnType3.setTextColor(Color.WHITE);
                    break;
            }
        });

        //soundPage view初始化
        final RecyclerView recyclerViewSound = soundView.findViewById(R.id.download_select_recyclerview);
        // Same setup as the video page. Both layouts use the same view ids, so every lookup goes
        // through its own page view.
        LinearLayoutManager layoutManagerSound = new LinearLayoutManager(this);
        layoutManagerSound.setOrientation(LinearLayoutManager.VERTICAL); //垂直显示,即竖向

        recyclerViewSound.setLayoutManager(layoutManagerSound);   //设置显示
        recyclerViewSound.setItemAnimator(new DefaultItemAnimator()); //设置动画
        recyclerViewSound.addItemDecoration(new RecycleViewDivider(this,LinearLayoutManager.HORIZONTAL,1, getResources().getColor(android.R.color.darker_gray)));
        final DownloadSelectAdapter soundAdapter = new DownloadSelectAdapter(viewModel.getContentData().getSelectSoundList().getValue());
        recyclerViewSound.setAdapter(soundAdapter);

        viewModel.getContentData().getSelectSoundList().observe(this, soundAdapter::setData);

        // Queues every row of the current video list, then shows a confirmation toast.
        ConstraintLayout buttonLeftVideo = videoView.findViewById(R.id.download_select_btn_left);
        buttonLeftVideo.setOnClickListener(e -> {
            viewModel.downloadAllVideo();
            Toast.makeText(this, "已全部添加到下载", Toast.LENGTH_LONG).show();
        });

        ConstraintLayout buttonLeftSound = soundView.findViewById(R.id.download_select_btn_left);
        buttonLeftSound.setOnClickListener(e -> {
            viewModel.downloadAllSound();
            Toast.makeText(this, "已全部添加到下载", Toast.LENGTH_LONG).show();
        });

        ConstraintLayout buttonRightVideo = videoView.findViewById(R.id.download_select_btn_right);
        ConstraintLayout buttonRightSound = soundView.findViewById(R.id.download_select_btn_right);
        // Shared by both pages. Manager data is prepared in the view model before
        // DownloadManagerActivity starts.
        View.OnClickListener rightClickListener = e -> {
            viewModel.onButtonRightClick();
            startActivity(new Intent(this, DownloadManagerActivity.class));
        };
        buttonRightVideo.setOnClickListener(rightClickListener);
        buttonRightSound.setOnClickListener(rightClickListener);

        TextView videoCount = videoView.findViewById(R.id.download_select_count);
        TextView soundCount = soundView.findViewById(R.id.download_select_count);

        // Runs on each change of the download count, and also once on registration if the count
        // already has a value. The sound list is reloaded every time. Both pages show the same
        // count, and a count of zero or less hides both badges.
        DownloadManager.getInstance().getDownloadCount().observe(this, count -> {
            viewModel.getContentData().loadSoundData();
            if (count > 0) {
                videoCount.setVisibility(View.VISIBLE);
                // Concatenating with an empty string turns the number into text; an int passed
                // straight to setText would be read as a resource id.
                videoCount.setText("" + count);
                soundCount.setVisibility(View.VISIBLE);
                soundCount.setText("" + count);
            }
            else {
                videoCount.setVisibility(View.GONE);
                soundCount.setVisibility(View.GONE);
            }
        });
    }

    private void initCustomActionBar() {
        ConstraintLayout buttonBack = findViewById(R.id.title_button_back);
        buttonBack.setOnClickListener(e -> finish());
    }

    /**
     * An inner class, so it can use the activity as lifecycle owner and reach viewModel. Each row
     * is its own MutableLiveData, so a row redraws itself through its observer instead of through
     * adapter notifications.
     */
    class DownloadSelectAdapter extends RecyclerView.Adapter<DownloadSelectAdapter.ViewHolder> {

        List<MutableLiveData<UIClassModel>> itemModels;

        /**
         * Replaces the whole list and rebinds every row. Observers are removed only where this
         * activity is the owner.
         */
        public void setData(List<MutableLiveData<UIClassModel>> models) {
            // The rows of the old list no longer show, so their observers go.
            if (itemModels != null) {
                for (MutableLiveData<UIClassModel> model : itemModels) {
                    model.removeObservers(DownloadSelectActivity.this);
                }
            }
            this.itemModels = models;
            notifyDataSetChanged();
        }

        /**
         * itemModels is still null here, so setData skips the observer cleanup.
         */
        DownloadSelectAdapter(List<MutableLiveData<UIClassModel>> models) {
            setData(models);
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView textViewTitle;
            TextView textViewState;
            TextView textViewDuratian;
            TextView textViewSize;
            ImageView imageView;


            ViewHolder(View itemView) {
                super(itemView);
                textViewTitle = itemView.findViewById(R.id.download_select_item_title_text);
                textViewState = itemView.findViewById(R.id.download_select_item_state_text);
                textViewDuratian = itemView.findViewById(R.id.download_select_item_duratian_text);
                textViewSize = itemView.findViewById(R.id.download_select_item_size_text);
                imageView = itemView.findViewById(R.id.download_select_item_image);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download_select, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            //不重用
            holder.setIsRecyclable(false);
            // An earlier bind's observer of this row is removed first.
            itemModels.get(position).removeObservers(DownloadSelectActivity.this);
            itemModels.get(position).observe(DownloadSelectActivity.this, model -> {
                holder.textViewTitle.setText(model.getClass_name());
                holder.textViewDuratian.setText(model.getDuration());
                holder.textViewSize.setText(NetworkUtils.getDataSizeWithUnit(model.getSize()));
                // Only state 2004287488 leaves the row enabled and gives it a click handler; every
                // other listed code disables the row and sets its label, and 2004287489 and
                // 2004287491 share one label. An unlisted code keeps the previous label and
                // enabled flag.
                switch (model.getState()) {
                    case 2004287488:
                        holder.textViewState.setText("");
                        holder.itemView.setEnabled(true);
                        // The label and enabled flag change before the view model call, so the row
                        // is already disabled when the download is requested.
                        holder.itemView.setOnClickListener(e -> {
                            Toast.makeText(holder.itemView.getContext(), "已添加到下载", Toast.LENGTH_LONG).show();
                            holder.textViewState.setText("下载中");
                            holder.itemView.setEnabled(false);
                            viewModel.onItemClick(model);
                        });
                        break;
                    case 2004287493:
                        holder.textViewState.setText("已下载");
                        holder.itemView.setEnabled(false);
                        break;
                    case 2004287489:
                        holder.textViewState.setText("下载中");
                        holder.itemView.setEnabled(false);
                        break;
                    case 2004287491:
                        holder.textViewState.setText("下载中");
                        holder.itemView.setEnabled(false);
                        break;
                    case 2004287490:
                        holder.textViewState.setText("已暂停");
                        holder.itemView.setEnabled(false);
                        break;
                    case 2004287492:
                        holder.textViewState.setText("下载失败");
                        holder.itemView.setEnabled(false);
                        break;
                }

                // Runs on every emission, so the cover is reloaded whenever the row's model
                // changes.
                Glide.with(holder.itemView.getContext()).load(model.getCover_url()).into(holder.imageView);
            });
        }

        @Override
        public int getItemCount() {
            return itemModels.size();
        }
    }
}
