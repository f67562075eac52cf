package com.telmerex.taxonomies;

import com.telmerex.meta.CustomMeta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A keyword of a taxonomy (or a structure group shown as one), a node of the taxonomy tree.
 * <p>
 * The tree is kept both ways: a keyword knows its parent, and giving a keyword a parent (in the constructor or
 * with {@link #setParentKeyword(Keyword)}) adds it to the parent's children. Left and right are the keyword's
 * numbers in the nested set numbering of the tree: a keyword's descendants are numbered between them.
 */
public class Keyword implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String taxonomyURI;

    private final String keywordURI;

    private String keywordName;

    private String keywordDescription;

    private String keywordKey;

    private boolean keywordAbstract;

    private boolean keywordNavigable;

    private boolean usedForIdentification;

    private boolean hasKeywordChildren;

    private int keywordLeft;

    private int keywordRight;

    private int keywordDepth;

    private int referencedContentCount;

    private CustomMeta keywordMeta = new CustomMeta("custom-meta", new HashMap<>(), null);

    private Keyword parentKeyword;

    private final List<Keyword> keywordChildren = new ArrayList<>();

    private final List<String> relatedKeywordURIs = new ArrayList<>();

    /**
     * Creates a keyword known only by its URIs, e.g. a reference to a parent that is not loaded.
     *
     * @param taxonomyURI the URI of the taxonomy
     * @param keywordURI the URI of the keyword
     */
    public Keyword(String taxonomyURI, String keywordURI) {
        this(taxonomyURI, keywordURI, null);
    }

    /**
     * Creates a keyword without a parent.
     *
     * @param taxonomyURI the URI of the taxonomy
     * @param keywordURI the URI of the keyword
     * @param keywordName the name of the keyword
     */
    public Keyword(String taxonomyURI, String keywordURI, String keywordName) {
        this.taxonomyURI = taxonomyURI;
        this.keywordURI = keywordURI;
        this.keywordName = keywordName;
    }

    /**
     * Creates a keyword under a parent, and adds it to the parent's children.
     *
     * @param taxonomyURI the URI of the taxonomy
     * @param keywordURI the URI of the keyword
     * @param keywordName the name of the keyword
     * @param parentKeyword the parent, or null for a root
     */
    public Keyword(String taxonomyURI, String keywordURI, String keywordName, Keyword parentKeyword) {
        this(taxonomyURI, keywordURI, keywordName);
        setParentKeyword(parentKeyword);
    }

    public String getTaxonomyURI() {
        return taxonomyURI;
    }

    public String getKeywordURI() {
        return keywordURI;
    }

    public String getKeywordName() {
        return keywordName;
    }

    public void setKeywordName(String keywordName) {
        this.keywordName = keywordName;
    }

    public String getKeywordDescription() {
        return keywordDescription;
    }

    public void setKeywordDescription(String keywordDescription) {
        this.keywordDescription = keywordDescription;
    }

    /**
     * Gets the key of the keyword, an optional identifier set by the author.
     *
     * @return the key, or null
     */
    public String getKeywordKey() {
        return keywordKey;
    }

    public void setKeywordKey(String keywordKey) {
        this.keywordKey = keywordKey;
    }

    /**
     * Tells whether the keyword is abstract: it only groups other keywords and cannot be assigned to content.
     *
     * @return true for an abstract keyword
     */
    public boolean isKeywordAbstract() {
        return keywordAbstract;
    }

    public void setKeywordAbstract(boolean keywordAbstract) {
        this.keywordAbstract = keywordAbstract;
    }

    /**
     * Tells whether the keyword can be used for navigation.
     *
     * @return true for a navigable keyword
     */
    public boolean isKeywordNavigable() {
        return keywordNavigable;
    }

    public void setKeywordNavigable(boolean keywordNavigable) {
        this.keywordNavigable = keywordNavigable;
    }

    /**
     * Tells whether the keyword's taxonomy is used to identify users (for personalization).
     *
     * @return true when the keyword is used for identification
     */
    public boolean isUsedForIdentification() {
        return usedForIdentification;
    }

    public void setUsedForIdentification(boolean usedForIdentification) {
        this.usedForIdentification = usedForIdentification;
    }

    /**
     * Tells whether the keyword has children, whether or not they are loaded in this tree.
     *
     * @return true when the keyword is marked as having children or has children loaded
     */
    public boolean hasKeywordChildren() {
        return hasKeywordChildren || !keywordChildren.isEmpty();
    }

    /**
     * Marks whether the keyword has children in its taxonomy, also when they are not loaded.
     *
     * @param hasKeywordChildren whether the keyword has children
     */
    public void setHasKeywordChildren(boolean hasKeywordChildren) {
        this.hasKeywordChildren = hasKeywordChildren;
    }

    /**
     * Gets the children loaded in this tree.
     *
     * @return a read-only view of the children, in the order they were added
     */
    public List<Keyword> getKeywordChildren() {
        return Collections.unmodifiableList(keywordChildren);
    }

    public Keyword getParentKeyword() {
        return parentKeyword;
    }

    /**
     * Gets the ancestors of the keyword.
     *
     * @return the parent, its parent and so on up to the root; empty for a root
     */
    public List<Keyword> getParentKeywords() {
        List<Keyword> parents = new ArrayList<>();
        for (Keyword parent = getParentKeyword(); parent != null; parent = parent.getParentKeyword()) {
            parents.add(parent);
        }
        return parents;
    }

    /**
     * Sets the parent of the keyword and adds the keyword to the parent's children (once). The keyword stays
     * among the children of a former parent, as a tree that was read keeps its shape.
     *
     * @param parentKeyword the parent, or null for a root
     */
    public void setParentKeyword(Keyword parentKeyword) {
        this.parentKeyword = parentKeyword;
        if (parentKeyword != null && !parentKeyword.hasChild(this)) {
            parentKeyword.keywordChildren.add(this);
        }
    }

    private boolean hasChild(Keyword child) {
        for (Keyword keywordChild : keywordChildren) {
            if (keywordChild == child) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the left number of the keyword in the nested set numbering of its taxonomy.
     *
     * @return the left number
     */
    public int getKeywordLeft() {
        return keywordLeft;
    }

    public void setKeywordLeft(int keywordLeft) {
        this.keywordLeft = keywordLeft;
    }

    /**
     * Gets the right number of the keyword in the nested set numbering of its taxonomy.
     *
     * @return the right number
     */
    public int getKeywordRight() {
        return keywordRight;
    }

    public void setKeywordRight(int keywordRight) {
        this.keywordRight = keywordRight;
    }

    /**
     * Gets the depth of the keyword in its taxonomy, 0 for the root.
     *
     * @return the depth
     */
    public int getKeywordDepth() {
        return keywordDepth;
    }

    public void setKeywordDepth(int keywordDepth) {
        this.keywordDepth = keywordDepth;
    }

    /**
     * Gets the number of content items (components and pages) the keyword is assigned to.
     *
     * @return the count
     */
    public int getReferencedContentCount() {
        return referencedContentCount;
    }

    public void setReferencedContentCount(int referencedContentCount) {
        this.referencedContentCount = referencedContentCount;
    }

    /**
     * Gets the custom metadata of the keyword.
     *
     * @return the custom metadata; empty when the keyword has none
     */
    public CustomMeta getKeywordMeta() {
        return keywordMeta;
    }

    public void setKeywordMeta(CustomMeta keywordMeta) {
        this.keywordMeta = keywordMeta;
    }

    /**
     * Adds the URI of a related keyword (once).
     *
     * @param relatedKeywordURI the URI of the related keyword
     */
    public void addRelatedKeywordURI(String relatedKeywordURI) {
        if (!relatedKeywordURIs.contains(relatedKeywordURI)) {
            relatedKeywordURIs.add(relatedKeywordURI);
        }
    }

    /**
     * Gets the URIs of the related keywords.
     *
     * @return the URIs, in the order they were added; empty when there are none
     */
    public String[] getRelatedKeywordURIS() {
        return relatedKeywordURIs.toArray(new String[0]);
    }

    /**
     * Copies the keyword and all its descendants under another parent, as when a keyword has several parents
     * in its taxonomy. The copies are numbered from the given left number on, in the nested set numbering.
     *
     * @param left the left number of the copy of this keyword
     * @param parent the parent of the copy, or null
     * @return the copy of this keyword first, then the copies of its descendants in depth-first order; the
     *         right number of the first is the last number used
     */
    public List<Keyword> clone(int left, Keyword parent) {
        List<Keyword> clones = new ArrayList<>();
        copyTree(left, parent, clones);
        return clones;
    }

    private Keyword copyTree(int left, Keyword parent, List<Keyword> clones) {
        Keyword copy = new Keyword(getTaxonomyURI(), getKeywordURI(), getKeywordName(), parent);
        copy.setKeywordDescription(getKeywordDescription());
        copy.setKeywordKey(getKeywordKey());
        copy.setKeywordAbstract(isKeywordAbstract());
        copy.setKeywordNavigable(isKeywordNavigable());
        copy.setUsedForIdentification(isUsedForIdentification());
        copy.setHasKeywordChildren(hasKeywordChildren());
        copy.setKeywordDepth(getKeywordDepth());
        copy.setReferencedContentCount(getReferencedContentCount());
        copy.setKeywordMeta(getKeywordMeta());
        for (String relatedKeywordURI : getRelatedKeywordURIS()) {
            copy.addRelatedKeywordURI(relatedKeywordURI);
        }
        copy.setKeywordLeft(left);
        clones.add(copy);

        int number = left;
        for (Keyword child : getKeywordChildren()) {
            Keyword childCopy = child.copyTree(number + 1, copy, clones);
            number = childCopy.getKeywordRight();
        }
        copy.setKeywordRight(number + 1);
        return copy;
    }
}
