/*
 * Push kinds, decoded from the JSON "type" ordinal and stored as it; order matters.
 */
package com.telrovik.fuga.messaging.client;

public enum PushType {

    SINGLE_MESSAGE,

    GROUP_MESSAGE,

    NEW_INVITE,

    NEW_EVENT,

    NEW_REQUEST,

    REQUEST_DECLINED,

    REQUEST_CONFIRMED,

    REQUEST_MAY_BE,

    OPEN_OFFER,

    TARGETED_OFFER;
}
