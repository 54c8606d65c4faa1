/*
 * Row of short_links mapping a short code to its long URL. ShortLinkService leaves the id null, so
 * saving inserts a new row.
 */
package com.elvevo.core.infrastructure.adapter.out.persistence.entity;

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
@Table(name = "short_links")
public class ShortLinkEntity {

    @Id
    private Long id;
    private String code;
    private String longUrl;
}
