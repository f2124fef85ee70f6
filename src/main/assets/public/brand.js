// The brand the offline page shows, bundled with the app.
document.title = 'Norbevo';
