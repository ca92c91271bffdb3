/*
 * Callback sink for class locations by id and line, and for index events.
 */
package com.zalviren.index;

import com.zalviren.index.scan.IndexEvent;

public interface Reporter {
    void reportLocation(int classId, int line, String location);

    void reportValueType(IndexEvent indexEvent);
}
