function sum(arr) { var s = 0; for (var i = 0; i < arr.length; i++) s += arr[i]; return s * factor; }
