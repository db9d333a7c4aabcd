/*
 * Constant names must equal Moodle plus the capitalized XML type attribute.
 */
package at.letto.dto.enums;

public enum QuestionType { MoodleShortanswer, MoodleNumerical, MoodleCalculated, MoodleMultichoice, MoodleMatching, MoodleEssay, MoodleCloze }
