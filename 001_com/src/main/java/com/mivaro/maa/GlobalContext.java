package com.mivaro.maa;

public class GlobalContext {
}
