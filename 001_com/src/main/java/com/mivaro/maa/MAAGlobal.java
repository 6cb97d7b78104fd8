package com.mivaro.maa;

public class MAAGlobal {
}
