package com.amazon.tahoe.react.AmazonAd
