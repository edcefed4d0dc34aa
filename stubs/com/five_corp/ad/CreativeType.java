// Stand-in for Five's CreativeType (com.five_corp.ad).
package com.five_corp.ad;

public enum CreativeType {
    IMAGE,
    MOVIE
}
