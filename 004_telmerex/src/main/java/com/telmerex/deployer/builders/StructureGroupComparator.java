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

    public StructureGroupComparator(Map<String, StructureGroup> structureGroups) {
        this.structureGroups = structureGroups;
    }

    @Override
    public int compare(StructureGroup left, StructureGroup right) {
        String leftId = left.getId().toString();
        String rightId = right.getId().toString();
        return leftId.equals(rightId) ? 0 : isParent(leftId, rightId) ? -1 : 1;
    }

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
