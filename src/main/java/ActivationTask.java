final class ActivationTask implements Runnable {
    public final void run() {
        DataFetcher.loading = true;
        String header = "";
        String data;
        new StringBuffer();
        while (PageManager.busy)
            try { Thread.sleep(20); } catch (InterruptedException ex) { ex.printStackTrace(); }
        if ((data = DataFetcher.fetchData().intern()).length() > 0 && data != null) {
            // the response may start with a status header terminated by a NUL character
            if (data.indexOf('\u0000') > 0) {
                header = data.substring(0, data.indexOf('\u0000'));
                data = data.substring(data.indexOf('\u0000'));
            }
            if (header.intern() == "ACT:OK") { 
                Options.accessRecordStore("activation", Options.buildActivationKey(Options.appCode) , 1, 0x30);
                for (int i = 0; i < 8; i++) PageManager.history[i][0] = 1;
                GameCanvas.activationState = 1;
            }
            PageManager.layoutPage(data, GameCanvas.layout[2], GameCanvas.layout[3]);
            PageManager.cursorPositions[PageManager.currentPage] = 0;
            DataFetcher.loading = false;
        } else DataFetcher.closeConnection();
    }
}
