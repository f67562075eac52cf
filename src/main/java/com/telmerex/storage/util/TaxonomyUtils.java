package com.telmerex.storage.util;

import com.telmerex.storage.TaxonomyItem;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.taxonomies.Keyword;
import com.telmerex.util.TCDURI;
import com.telmerex.util.TCMURI;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps a tree of taxonomy items (the structure groups of a publication) in nested-set order: each item's left and
 * right number enclose those of the items below it.
 */
public final class TaxonomyUtils {

    private TaxonomyUtils() {
    }

    /**
     * @return the tree with the keywords added, or put in place of the items of the same id, numbered anew
     */
    public static List<TaxonomyItem> addToTaxonomyTree(List<TaxonomyItem> tree, List<Keyword> keywords) throws ParseException {
        Map<Integer, TaxonomyItem> items = byId(tree);
        for (Keyword keyword : keywords) {
            TaxonomyItem item = MapperFactory.mapKeyword(keyword);
            items.put(item.getId(), item);
        }
        return number(items);
    }

    /**
     * @return the tree without the item and the items below it, numbered anew
     */
    public static List<TaxonomyItem> removeFromTaxonomyTree(List<TaxonomyItem> tree, TCDURI itemURI) {
        Map<Integer, TaxonomyItem> items = byId(tree);
        List<Integer> removed = new ArrayList<>();
        removed.add((int) itemURI.getItemId());
        for (int i = 0; i < removed.size(); i++) {
            items.remove(removed.get(i));
            for (TaxonomyItem item : items.values()) {
                if (parentId(item) == removed.get(i)) {
                    removed.add(item.getId());
                }
            }
        }
        return number(items);
    }

    private static Map<Integer, TaxonomyItem> byId(List<TaxonomyItem> tree) {
        Map<Integer, TaxonomyItem> items = new LinkedHashMap<>();
        tree.stream().sorted(Comparator.comparingInt(TaxonomyItem::getLeft)).forEach(item -> items.put(item.getId(), item));
        return items;
    }

    private static List<TaxonomyItem> number(Map<Integer, TaxonomyItem> items) {
        List<TaxonomyItem> numbered = new ArrayList<>();
        int next = 1;
        for (TaxonomyItem item : items.values()) {
            if (!items.containsKey(parentId(item))) {
                next = number(item, 0, next, items, numbered);
            }
        }
        return numbered;
    }

    private static int number(TaxonomyItem item, int depth, int left, Map<Integer, TaxonomyItem> items, List<TaxonomyItem> numbered) {
        numbered.add(item);
        item.setLeft(left);
        item.setDepth(depth);
        int next = left + 1;
        for (TaxonomyItem child : items.values()) {
            if (parentId(child) == item.getId()) {
                next = number(child, depth + 1, next, items, numbered);
            }
        }
        item.setHasChildren(next > left + 1);
        item.setRight(next);
        return next + 1;
    }

    private static int parentId(TaxonomyItem item) {
        try {
            return item.getParent() == null ? -1 : new TCMURI(item.getParent()).getItemId();
        } catch (ParseException e) {
            return -1;
        }
    }
}
