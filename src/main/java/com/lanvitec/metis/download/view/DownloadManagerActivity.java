/*
 * Lists the courses that have downloads, one row per course, from a LiveData list in
 * DownloadManagerViewModel's content data. The list observer swaps the adapter's data and shows
 * download_manager_image only while the list is empty. Each row observes its own course bean to
 * fill the title, counts and cover. A click hands the bean to the view model's startDownloadInfo
 * and then starts DownloadInfoActivity.
 */
package com.lanvitec.metis.download.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.lanvitec.metis.download.R;
import com.lanvitec.metis.download.db.Bean.CourseBean;
import com.lanvitec.metis.download.viewmodel.DownloadManagerViewModel;

import java.util.List;

import moe.zenvezo.common.ui.RecycleViewDivider;

public class DownloadManagerActivity extends AppCompatActivity {

    /**
     * Created in initView; row clicks pass the chosen course to it.
     */
    DownloadManagerViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_manager);
        initCustomActionBar();
        // initView looks up views, so it must follow setContentView.
        initView();
    }

    /**
     * 初始化自定义ActionBar
     */
    private void initCustomActionBar() {
        ConstraintLayout actionback = findViewById(R.id.title_button_back);
        actionback.setOnClickListener(view -> finish());

    }

    /**
     * RecyclerView 显示课程列表
     */
    private void initView() {
        // ViewModelProviders scopes the view model to this activity, so the same instance survives
        // a configuration change.
        viewModel = ViewModelProviders.of(this).get(DownloadManagerViewModel.class);
        RecyclerView recyclerView = findViewById(R.id.download_select_recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.HORIZONTAL, 1, getResources().getColor(android.R.color.darker_gray)));
        // The adapter starts from the list value at this moment, and the observer below hands it
        // each new list.
        RecyclerAdapter adapter = new RecyclerAdapter(viewModel.getContentData().getManagerCourseList().getValue());
        recyclerView.setAdapter(adapter);
        ImageView managerImage = findViewById(R.id.download_manager_image);

        // Every new list replaces the adapter data, then toggles download_manager_image: an empty
        // list shows it, any entry hides it.
        viewModel.getContentData().getManagerCourseList().observe(this, courseBeans -> {
            adapter.setData(courseBeans);
            if (courseBeans.size() == 0) {
                managerImage.setVisibility(View.VISIBLE);
            } else {
                managerImage.setVisibility(View.GONE);

            }
        });
    }

    class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {

        /**
         * Each course sits in its own LiveData, so one course can redraw without the list being
         * replaced.
         */
        List<MutableLiveData<CourseBean>> courseList;

        public void setData(List<MutableLiveData<CourseBean>> newDataList) {
            // The rows of the old list no longer show, so their observers go.
            if (courseList != null) {
                for (MutableLiveData<CourseBean> course : courseList) {
                    course.removeObservers(DownloadManagerActivity.this);
                }
            }
            courseList = newDataList;
            notifyDataSetChanged();
        }

        /**
         * Goes through setData while courseList is still null, so nothing is unobserved at
         * construction.
         */
        RecyclerAdapter(List<MutableLiveData<CourseBean>> list) {
            setData(list);
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            TextView textViewtitle;
            TextView textFileCount;
            TextView textCount;
            ImageView imageView;


            ViewHolder(@NonNull View itemView) {
                super(itemView);
                textViewtitle = itemView.findViewById(R.id.download_manager_item_title_text);
                textFileCount = itemView.findViewById(R.id.download_manager_item_file_count_text);
                textCount = itemView.findViewById(R.id.download_manager_item_count_text);
                imageView = itemView.findViewById(R.id.download_manager_item_video_image);
            }
        }


        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_download_manager, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // The holder keeps the observer added below, so it is never recycled into another
            // position. An earlier bind's observer of this row is removed first.
            holder.setIsRecyclable(false);
            courseList.get(position).removeObservers(DownloadManagerActivity.this);
            // Example: videoCount 3, soundCount 0 and count 12 show 已下载3视频/0音频 and 共有12课时.
            courseList.get(position).observe(DownloadManagerActivity.this, courseBean -> {
                holder.textViewtitle.setText(courseBean.getName());
                String filecount = "已下载" + courseBean.getVideoCount() + "视频/" + courseBean.getSoundCount() + "音频";
                holder.textFileCount.setText(filecount);
                String textCount = "共有" + courseBean.getCount() + "课时";
                holder.textCount.setText(textCount);
                Glide.with(holder.itemView.getContext()).load(courseBean.getImgUrl()).into(holder.imageView);
                // The Intent carries no extras; the chosen course is handed only to
                // viewModel.startDownloadInfo, which runs before the activity starts.
                holder.itemView.setOnClickListener(view -> {
                    viewModel.startDownloadInfo(courseBean);
                    startActivity(new Intent(DownloadManagerActivity.this, DownloadInfoActivity.class));
                });
            });

        }

        @Override
        public int getItemCount() {
            return courseList.size();
        }
    }
}
