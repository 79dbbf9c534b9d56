package com.fennomex.lib.android.activity;

import java.util.List;

/**
 * The test cases of flat-file-test-cases.json.
 */
public class TestCases<T extends TestCase> {
    private List<T> testCases;

    public List<T> getTestCases() {
        return testCases;
    }
}
