package com.alnolia.xijing.material.view;

import com.alnolia.xijing.material.model.entity.MaterialDetailEntity;

/**
 * @Package： com.alnolia.xijing.material.view
 * @ClassName： MaterialDetailView.java
 * @Description： 素材详情视图回调
 */
public interface MaterialDetailView {

    /**
     * 显示错误信息
     *
     * @param message
     */
    void showError(String message);

    /**
     * 显示素材详情
     *
     * @param entity
     */
    void showDetail(MaterialDetailEntity entity);

    /**
     * 删除结果
     *
     * @param result
     * @param reason
     */
    void showDeleteResult(boolean result, String reason);

    /**
     * 显示内容
     */
    void showContent();

}
