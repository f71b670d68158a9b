package com.amazon.tahoe.react.utils
