package com.mivaro.statistics.tools.stream;

public class TracedOutputStream {
}
