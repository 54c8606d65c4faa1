/*
 * Row of transaction_events recording one status change of a transaction: the from and to status,
 * event type, source, integration, message and time, keyed by transaction id and dev reference.
 */
package com.elvevo.core.infrastructure.adapter.out.persistence.entity;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "transaction_events")
public class TransactionEventEntity {

    @Id
    private Long id;
    private Long transactionId;
    private String devReference;
    private String eventType;
    private String fromStatus;
    private String toStatus;
    private String source;
    private String integration;
    private String message;
    private LocalDateTime eventAt;
}
