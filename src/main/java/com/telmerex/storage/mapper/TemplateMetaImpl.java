package com.telmerex.storage.mapper;

import com.telmerex.storage.TemplateMeta;

/**
 * The item view of a template's stored metadata.
 */
public class TemplateMetaImpl extends ItemImpl {

    public TemplateMetaImpl(TemplateMeta templateMeta) {
        super(templateMeta);
    }
}
