/*
 * Abstract base that gives subclasses a UUID id plus creation and last-update timestamps and
 * authors. SuperBuilder with toBuilder lets subclass builders set and copy these fields.
 */
package fr.solmedex.common.lm.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import java.time.Instant;
import java.util.UUID;

@SuperBuilder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
public abstract class Identifiable {

	protected UUID id;
	protected Instant createdDate;
	protected String createdBy;
	protected Instant lastModifiedDate;
	protected String updatedBy;
}
