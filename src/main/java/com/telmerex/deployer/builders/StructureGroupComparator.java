/*
 * Orders structure groups so that each ancestor sorts before its descendants, resolving parents
 * through the map of groups being sorted, keyed by the string form of their ids. compare first
 * checks ancestry in both directions with isParent, then falls back to depth and finally to the
 * string order of the ids. A parent missing from the map ends the walk: isParent returns false
 * there, and depth counts that last link but no further.
 */
package com.telmerex.deployer.builders;

import com.telmerex.transport.transportpackage.StructureGroup;
import com.telmerex.util.StringUtils;

import java.util.Comparator;
import java.util.Map;

/**
 * Custom comparator used for sorting structure groups
 */
final class StructureGroupComparator implements Comparator<StructureGroup> {

    private final Map<String, StructureGroup> structureGroups;

    /**
     * Keeps the caller's map itself, so lookups see exactly the groups the builder is sorting.
     */
    public StructureGroupComparator(Map<String, StructureGroup> structureGroups) {
        this.structureGroups = structureGroups;
    }

    @Override
    public int compare(StructureGroup left, StructureGroup right) {
        // Ids are compared as strings because the map keys are the toString forms of the ids, and
        // parent ids are looked up against those keys.
        String leftId = left.getId().toString();
        String rightId = right.getId().toString();
        if (leftId.equals(rightId)) {
            return 0;
        }
        if (isParent(leftId, rightId)) {
            return -1;
        }
        if (isParent(rightId, leftId)) {
            return 1;
        }
        // With A having no parent, B under A and C under B, the depths are 0, 1 and 2; two
        // unrelated groups at equal depth fall back to id string order.
        int byDepth = Integer.compare(depth(leftId), depth(rightId));
        return byDepth != 0 ? byDepth : leftId.compareTo(rightId);
    }

    private int depth(String id) {
        StructureGroup group = structureGroups.get(id);
        if (group == null) {
            return 0;
        }
        StructureGroup.StructureGroupParent parent = group.getParentStructureGroup();
        if (parent == null || StringUtils.isEmpty(parent.getId())) {
            return 0;
        }
        return 1 + depth(parent.getId());
    }

    /**
     * Tests any ancestor, not only the direct parent: for C under B under A, isParent(A, C) moves
     * from C to B, then finds A as the parent of B and returns true.
     */
    private boolean isParent(String parentId, String childId) {
        StructureGroup child = structureGroups.get(childId);
        // ancestors outside the package cannot be followed further
        if (child == null) {
            return false;
        }
        StructureGroup.StructureGroupParent directParent = child.getParentStructureGroup();
        if (directParent == null) {
            return false;
        }
        String directParentId = directParent.getId();
        if (StringUtils.isEmpty(directParentId)) {
            return false;
        }
        if (parentId.equals(directParentId)) {
            return true;
        } else {
            return isParent(parentId, directParentId);
        }
    }
}
