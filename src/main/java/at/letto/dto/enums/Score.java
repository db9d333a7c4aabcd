/*
 * Scoring outcome of an answer; blank answers start as NotScored.
 */
package at.letto.dto.enums;

public enum Score { OK, TEILWEISE_OK, FALSCH, EINHEITENFEHLER, NotScored, OK_Lehrer, TEILWEISE_OK_Lehrer, FALSCH_Lehrer, EINHEITENFEHLER_Lehrer }
