/*
 * Suggests ontology classes for typed text by checking each class in the model, after an optional
 * filter to a given class and its subclasses. For a class every label is ranked against the text
 * and only its best label is kept; the candidates are then sorted by rank, label length and label,
 * and the first maxMatches become matches. rank fills a boolean array, one entry per label
 * character, marking what matched; highlight later turns those runs into bold HTML and the score
 * passed on is 1 / (1 + rank).
 */
package org.dorrorix.suggest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.dorrorix.lexical.lucene.EntityMatchImpl;
import org.dorrorix.model.EIClass;
import org.dorrorix.model.EIURI;
import org.dorrorix.model.jena.JenaEIOntModel;

/**
 * Suggests ontology classes whose label or synonym matches the typed text: a label equal to the
 * text comes first, then labels starting with it, then labels whose words start with each of its
 * words; shorter labels first within each. With a class in the request, only that class and its
 * subclasses are suggested. The matching parts of the label are highlighted in bold.
 */
public class ModelSuggestionProvider implements EntityExtractionProvider {

    /**
     * Lower ranks are better. NONE means no match and drops the label; EQUAL gives score 1, PREFIX
     * 0.5 and WORDS about 0.33.
     */
    private static final int EQUAL = 0;
    private static final int PREFIX = 1;
    private static final int WORDS = 2;
    private static final int NONE = 3;

    private final JenaEIOntModel model;

    public ModelSuggestionProvider(JenaEIOntModel model) {
        this.model = model;
    }

    /**
     * The best label found for one class; marked has one entry per character of label.
     */
    private static final class Candidate {
        final EIClass eiClass;
        final String label;
        final int rank;
        final boolean[] marked;

        Candidate(EIClass eiClass, String label, int rank, boolean[] marked) {
            this.eiClass = eiClass;
            this.label = label;
            this.rank = rank;
            this.marked = marked;
        }
    }

    @Override
    public List<EntityMatch> match(EntityMatchRequest request) {
        List<EntityMatch> matches = new ArrayList<EntityMatch>();
        // Text and labels are both lower-cased with Locale.ROOT so matching ignores case. A null
        // or blank text returns an empty list at once.
        String text = request.getText() == null ? "" : request.getText().trim().toLowerCase(Locale.ROOT);
        if (text.length() == 0) {
            return matches;
        }
        String[] words = text.split("\\s+");
        List<Candidate> candidates = new ArrayList<Candidate>();
        for (EIClass eiClass : model.getClasses()) {
            if (request.getURI() != null && !isSubClassOf(eiClass, request.getURI())) {
                continue;
            }
            Candidate best = null;
            for (String label : model.getLabels(eiClass.getEntity().getURI())) {
                // A fresh array for each label, because rank writes into it even when the label
                // does not match.
                boolean[] marked = new boolean[label.length()];
                int rank = rank(label, text, words, marked);
                // The strict comparison keeps the first label seen among labels of equal rank.
                if (rank < NONE && (best == null || rank < best.rank)) {
                    best = new Candidate(eiClass, label, rank, marked);
                }
            }
            if (best != null) {
                candidates.add(best);
            }
        }
        Collections.sort(candidates, new Comparator<Candidate>() {
            @Override
            public int compare(Candidate a, Candidate b) {
                if (a.rank != b.rank) {
                    return a.rank - b.rank;
                }
                if (a.label.length() != b.label.length()) {
                    return a.label.length() - b.label.length();
                }
                return a.label.compareToIgnoreCase(b.label);
            }
        });
        for (Candidate c : candidates) {
            // A maximum of zero or less returns no matches.
            if (matches.size() >= request.getMaxMatches()) {
                break;
            }
            // The last argument is the score, from the rank: 1f / (1 + rank).
            matches.add(new EntityMatchImpl(c.eiClass.getEntity().getLabel(), c.label,
                    highlight(c.label, c.marked), c.eiClass.getEntity().getURI().toString(),
                    1f / (1 + c.rank)));
        }
        return matches;
    }

    /**
     * True for the class itself or any class the model lists among its superclasses.
     */
    private boolean isSubClassOf(EIClass eiClass, EIURI classUri) {
        if (eiClass.getEntity().getURI().equals(classUri)) {
            return true;
        }
        for (EIClass superClass : model.getSuperClasses(eiClass.getEntity().getURI())) {
            if (superClass.getEntity().getURI().equals(classUri)) {
                return true;
            }
        }
        return false;
    }

    /** The rank of the label for the text, marking the characters that matched. */
    private static int rank(String label, String text, String[] words, boolean[] marked) {
        // The whole text as a prefix is tried first and marks its first text.length() characters;
        // "cell li" against "Cell line" is PREFIX, "cell line" is EQUAL. Otherwise each word must
        // start a distinct word of the label: "line cell" marks 5 to 8 and then 0 to 3 of "Cell
        // line" and ranks WORDS, while "cell cell" is NONE because the second "cell" may not reuse
        // the marked start.
        String lower = label.toLowerCase(Locale.ROOT);
        if (lower.startsWith(text)) {
            for (int i = 0; i < text.length(); i++) {
                marked[i] = true;
            }
            return lower.length() == text.length() ? EQUAL : PREFIX;
        }
        for (String word : words) {
            int at = wordStart(lower, word, marked);
            if (at < 0) {
                return NONE;
            }
            for (int i = at; i < at + word.length(); i++) {
                marked[i] = true;
            }
        }
        return WORDS;
    }

    /** Where a word of the label not yet matched starts with the given word, or -1. */
    private static int wordStart(String label, String word, boolean[] marked) {
        for (int i = 0; i < label.length(); i++) {
            // A word starts at the label's beginning or after any character that is not a letter
            // or digit, such as a space or a hyphen.
            boolean start = i == 0 || !Character.isLetterOrDigit(label.charAt(i - 1));
            if (start && !marked[i] && label.startsWith(word, i)) {
                return i;
            }
        }
        return -1;
    }

    /** The label as HTML, its marked characters in bold. */
    private static String highlight(String label, boolean[] marked) {
        // A <b> opens where a run of marked characters begins and closes where it ends, so "Cell
        // line" with 0 to 3 marked gives "<b>Cell</b> line". '<', '>' and '&' are escaped so the
        // label's own characters show as text, not as markup.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < label.length(); i++) {
            if (marked[i] && (i == 0 || !marked[i - 1])) {
                sb.append("<b>");
            }
            char c = label.charAt(i);
            sb.append(c == '<' ? "&lt;" : c == '>' ? "&gt;" : c == '&' ? "&amp;" : String.valueOf(c));
            if (marked[i] && (i == label.length() - 1 || !marked[i + 1])) {
                sb.append("</b>");
            }
        }
        return sb.toString();
    }
}
