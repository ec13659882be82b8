/*
 * Contract for a presenter that loads a material by id and releases its collaborators on destroy.
 */
package com.alnolia.xijing.reaction.presenter;

public interface ReactionPresenter {

    void loadMaterial(int materialId);

    void destroy();

}
