/*
 * Lucene field names shared by the indexer, which writes documents with them, and the provider,
 * which queries and reads them; both implement this interface to use the names unqualified.
 */
package org.dorrorix.search.provider.lucene.suggest;

public interface LuceneAutoSuggestIndexSchema
{
    public static final String IS_INSTANCE_FIELD = "is_instance";
    public static final String INSTITUTION_FIELD = "institution";
    public static final String URI_FIELD = "uri";
    public static final String PREF_LABEL_FIELD = "pref_label";
    public static final String LABEL_FIELD = "label";
    public static final String IS_VALUE_OF_FIELD = "is_value_of";
    public static final String TYPE_FIELD = "type";
    public static final String ROOT_TYPE_FIELD = "root_type";
    public static final String BINDING_TYPE_FIELD = "binding_type";
}
