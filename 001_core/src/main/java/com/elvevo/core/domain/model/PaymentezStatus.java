/*
 * Turns payment status strings into one fixed set of states. fromCode accepts numeric codes 1 to 5
 * or the provider's status words. fromCurrentStatus accepts past-tense words such as "approved".
 * The two methods take different vocabularies, so the caller must pick the one matching its input.
 */
package com.elvevo.core.domain.model;

public enum PaymentezStatus {
    
    /**
     * Each constant holds its status word, a detail code and a description. Only APPROVED has a
     * detail code ("00").
     */
    APPROVED("success", "00", "Transacción aprobada"),
    REJECTED("failure", null, "Transacción rechazada"),  
    PENDING("pending", null, "Transacción pendiente"),
    REVIEW("review", null, "Transacción en revisión"),
    CANCELLED("cancelled", null, "Transacción cancelada"),
    REFUNDED("refund", null, "Transacción anulada/reembolsada"),
    UNKNOWN("unknown", null, "Estado desconocido");
    
    private final String status;
    private final String statusDetail;
    private final String description;
    
    PaymentezStatus(String status, String statusDetail, String description) {
        this.status = status;
        this.statusDetail = statusDetail;
        this.description = description;
    }
    
    /**
     * Matching ignores case, so ("SUCCESS", null) gives APPROVED and ("4", anything) gives
     * REJECTED. A null status gives UNKNOWN whatever the detail is.
     */
    public static PaymentezStatus fromCode(String status, String statusDetail) {
        if (status == null) {
            return UNKNOWN;
        }
        
        String normalizedStatus = status.toLowerCase();
        
        // Primero verificar por código numérico o nombre
        if ("1".equals(normalizedStatus) || "success".equals(normalizedStatus)) {
            return APPROVED;
        } else if ("2".equals(normalizedStatus) || "pending".equals(normalizedStatus)) {
            return PENDING;
        } else if ("3".equals(normalizedStatus) || "review".equals(normalizedStatus)) {
            return REVIEW;
        } else if ("4".equals(normalizedStatus) || "failure".equals(normalizedStatus)) {
            return REJECTED;
        } else if ("5".equals(normalizedStatus) || "cancelled".equals(normalizedStatus)) {
            return CANCELLED;
        } else if ("refund".equals(normalizedStatus) || "refunded".equals(normalizedStatus)) {
            return REFUNDED;
        }
        
        // Buscar por status + status_detail como alternativa
        for (PaymentezStatus s : values()) {
            if (s.status.equalsIgnoreCase(status)) {
                if (s.statusDetail == null || s.statusDetail.equalsIgnoreCase(statusDetail)) {
                    return s;
                }
            }
        }
        
        // Unmatched input ends here, so "7" or "approved" gives UNKNOWN.
        return UNKNOWN;
    }
    
    /**
     * Numeric codes and "success" are not accepted here and give UNKNOWN. Both "refund" and
     * "refunded" map to REFUNDED.
     */
    public static PaymentezStatus fromCurrentStatus(String currentStatus) {
        if (currentStatus == null) {
            return UNKNOWN;
        }
        
        switch (currentStatus.toLowerCase()) {
            case "approved": return APPROVED;
            case "rejected": return REJECTED;
            case "pending": return PENDING;
            case "review": return REVIEW;
            case "cancelled": return CANCELLED;
            case "refund":
            case "refunded": return REFUNDED;
            default: return UNKNOWN;
        }
    }
    
    public boolean isApproved() {
        return this == APPROVED;
    }
    
    public boolean isRejected() {
        return this == REJECTED;
    }
    
    public String getStatus() {
        return status;
    }
    
    /**
     * Returns null for every constant except APPROVED.
     */
    public String getStatusDetail() {
        return statusDetail;
    }
    
    public String getDescription() {
        return description;
    }
}
