/*
 * Builds a PayphoneRequest from the order's amount and dev reference, with the country fixed to
 * ECUADOR. A null request, payload or order throws NullPointerException.
 */
package com.elvevo.core.infrastructure.adapter.out.payphone;

import com.elvevo.core.domain.model.PaymentRequest;
import com.elvevo.core.infrastructure.adapter.out.payphone.dto.PayphoneRequest;

public class PayphoneMapper {

    public static PayphoneRequest map(PaymentRequest request) {
        return new PayphoneRequest(
                request.getPayload().getOrder().getAmount(),
                request.getPayload().getOrder().getDevReference(),
                "ECUADOR");
    }
}
