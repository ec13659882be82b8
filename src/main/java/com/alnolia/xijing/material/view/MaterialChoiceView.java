package com.alnolia.xijing.material.view;

import com.alnolia.xijing.material.model.entity.MaterialChoiceLabelEntity;

import java.util.List;

/**
 * @Package： com.alnolia.xijing.material.view
 * @ClassName： MaterialChoiceView.java
 * @Description： 素材筛选器视图接口
 */
public interface MaterialChoiceView {

    /**
     * 显示错误信息
     *
     * @param message 错误信息
     */
    void showError(String message);

    /**
     * 网络异常
     */
    void showNoNetwork();

    /**
     * 加载完成，显示内容
     */
    void showContent();

    /**
     * 显示标签
     *
     * @param list 标签列表
     */
    void showLabels(List<MaterialChoiceLabelEntity> list);


}
