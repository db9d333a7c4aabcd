/*
 * Result of a FindNextHelper search; a search that finds nothing returns null instead.
 */
package at.letto.testquestion.service;

import at.letto.testquestion.dto.testresult.DetailResultlDto;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter @AllArgsConstructor
public class NextDetail {
    private DetailResultlDto td;
}
